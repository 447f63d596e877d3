/*
 * Item function that ignores its argument and always returns null.
 */
package com.melrelia.messagingapp.screens

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
