/*
 * Maps a list index to a key by calling key on items[index].
 */
package com.melrelia.messagingapp.screens

class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
