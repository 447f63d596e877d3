/*
 * Ticket creation payload; Gson sends device_info under that exact name.
 */
package com.melrelia.messagingapp.support

data class SupportCreateBody(
    val subject: String,
    val category: String,
    val priority: String,
    val message: String,
    val device_info: Map<String, Any>?
)
