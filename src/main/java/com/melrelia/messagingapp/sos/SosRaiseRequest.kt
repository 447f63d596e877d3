/*
 * Request body for raising an SOS: request id, trigger and optional location.
 */
package com.melrelia.messagingapp.sos

data class SosRaiseRequest(
    val client_request_id: String,
    val trigger: String,
    val location: SosLocationInput? = null,
)
