/*
 * Identifies a person by id, with a username that may be null.
 */
package com.melrelia.messagingapp.sos

data class SosPersonDto(val id: String, val username: String? = null)
