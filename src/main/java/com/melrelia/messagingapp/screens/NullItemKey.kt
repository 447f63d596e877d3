/*
 * Item function that returns null for every item it is given.
 */
package com.melrelia.messagingapp.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
