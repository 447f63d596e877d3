/*
 * Holds one status string; any string is accepted, unchecked here.
 */
package com.melrelia.messagingapp.support

data class SupportStatusBody(val status: String)
