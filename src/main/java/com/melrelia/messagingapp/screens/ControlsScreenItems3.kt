/*
 * Maps list index i to the content type of the app rule at that index, via contentType(items[i]).
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto

import kotlin.jvm.internal.Lambda

internal class ControlsScreenItems3(private val contentType: (AppRuleDto) -> Any?, private val items: List<AppRuleDto>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
