/*
 * Holds a guardian's id and a public key that may be null.
 */
package com.melrelia.messagingapp.sos

data class SosGuardian(val id: String, val publicKey: String?)
