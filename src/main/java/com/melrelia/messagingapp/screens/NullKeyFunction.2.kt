package com.melrelia.messagingapp.screens

// Default content type: no item has one.
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Typed Nothing?, so null is the only value it can return.
     */
    override fun invoke(item: Any?): Nothing? = null
}
