/*
 * Wraps one non-null message string as the whole content of a reply.
 */
package com.melrelia.messagingapp.support

data class SupportReplyBody(val message: String)
