package com.melrelia.messagingapp.screens

/**
 * Gives null as the key for any item passed in.
 */
object NullKeyFunctionSecondary : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
