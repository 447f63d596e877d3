/*
 * Turns an item-to-content-type function into a lookup by index into items; an index outside the
 * list throws.
 */
package com.melrelia.messagingapp.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]

        return contentType(item)
    }
}
