/*
 * Closes the menu by setting the shared menu-member state back to null.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

internal class DismissMenuAction(
    private val menuMemberDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuMemberDelegate.value = null
    }
}
