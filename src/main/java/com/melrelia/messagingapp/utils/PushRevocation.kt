package com.melrelia.messagingapp.utils

/**
 * serverUnregistered does not affect complete, so a failed backend call can still be complete.
 */
data class PushRevocation(
    val serverUnregistered: Boolean,
    val deviceTokenDeleted: Boolean,
) {
    /** Complete once the device token has been deleted. */
    val complete: Boolean
        get() = deviceTokenDeleted
}
