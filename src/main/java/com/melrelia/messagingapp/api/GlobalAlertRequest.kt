package com.melrelia.messagingapp.api

/**
 * Both fields are required.
 */
data class GlobalAlertRequest(val title: String, val message: String)
