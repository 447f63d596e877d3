/*
 * Looks up the item at an index and passes both to key.
 */
package com.melrelia.messagingapp.screens

private class ItemsKey2(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
