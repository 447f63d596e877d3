/*
 * Click handler writing its title into section, which SectionTitleText compares against to choose
 * bold.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

class SelectSectionCallback(private val title: String, private val section: MutableState<String>) : () -> Unit {
    override fun invoke() { section.value = title }
}
