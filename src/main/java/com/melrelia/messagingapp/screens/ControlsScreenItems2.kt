/*
 * Maps list index i to the key computed from the app rule stored at that index.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto

import kotlin.jvm.internal.Lambda

internal class ControlsScreenItems2(private val key: (AppRuleDto) -> Any, private val items: List<AppRuleDto>) : Lambda<Any>(1), (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
