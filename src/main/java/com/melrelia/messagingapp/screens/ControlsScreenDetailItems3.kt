/*
 * Maps list index i to contentType(items[i]) so content types can be looked up by position.
 */
package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

internal class ControlsScreenDetailItems3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
