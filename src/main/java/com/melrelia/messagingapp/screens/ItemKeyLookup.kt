/*
 * Maps a list index to the key of the message at that index; out-of-range indices throw.
 */
package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

class ItemKeyLookup(
    private val key: (Message) -> Any,
    private val items: List<Message>
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
