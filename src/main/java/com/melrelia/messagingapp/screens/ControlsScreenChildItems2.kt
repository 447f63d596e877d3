/*
 * Maps a list index to the key of the member at that index; an out-of-range index throws.
 */
package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

internal class ControlsScreenChildItems2(private val key: (ControlsMember) -> Any, private val items: List<ControlsMember>) : Lambda<Any>(1), (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
