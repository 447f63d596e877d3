package com.melrelia.messagingapp.api

/**
 * Both fields are required.
 */
data class AdminAlertRequest(val title: String, val message: String)
