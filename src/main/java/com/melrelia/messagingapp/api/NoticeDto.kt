/*
 * Notice with message text and an optional timestamp that defaults to null.
 */
package com.melrelia.messagingapp.api

data class NoticeDto(
    val message: String,
    val timestamp: Long? = null
)
