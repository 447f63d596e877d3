/*
 * Turns an item-based key function into an index-based one.
 */
package com.melrelia.messagingapp.screens

class ItemKeyFunctionSecondary(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
