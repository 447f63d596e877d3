/*
 * Carries only an unread count, which may be null.
 */
package com.melrelia.messagingapp.support

data class SupportUnreadDto(val unread_count: Int?)
