package com.melrelia.messagingapp.api

/**
 * An empty message clears the current notice.
 */
data class CreateNoticeRequest(val message: String)
