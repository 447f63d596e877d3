/*
 * Holds a string-to-string map of public keys for a call.
 */
package com.melrelia.messagingapp.calls

data class CallKeys(
    val publicKeys: Map<String, String>
)
