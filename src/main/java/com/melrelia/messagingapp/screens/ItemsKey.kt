/*
 * Adapts a two-argument key function to an index-only lookup over the list.
 */
package com.melrelia.messagingapp.screens

private class ItemsKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
