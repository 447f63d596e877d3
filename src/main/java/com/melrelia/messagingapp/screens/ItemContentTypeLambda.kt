/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package com.melrelia.messagingapp.screens

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
