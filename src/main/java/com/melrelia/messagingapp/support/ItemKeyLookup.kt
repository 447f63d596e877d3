/*
 * Looks up an item by list position and returns its computed key.
 */
package com.melrelia.messagingapp.support

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
