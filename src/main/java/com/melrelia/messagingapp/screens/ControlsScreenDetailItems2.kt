/*
 * Turns a per-row key function into an index lookup that returns key(items[i]).
 */
package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

internal class ControlsScreenDetailItems2(private val key: (Any?) -> Any, private val items: List<Any?>) : Lambda<Any>(1), (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
