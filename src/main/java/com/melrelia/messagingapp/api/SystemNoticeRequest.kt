package com.melrelia.messagingapp.api

/**
 * Request body carrying a single system notice text.
 */
data class SystemNoticeRequest(val message: String)
