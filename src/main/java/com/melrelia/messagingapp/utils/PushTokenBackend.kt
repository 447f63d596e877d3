package com.melrelia.messagingapp.utils

/**
 * Backend operations for registering and unregistering an FCM token.
 */
interface PushTokenBackend {
    suspend fun register(authorization: String, token: String, sequence: Long): PushRegistration

    /**
     * The Boolean reports whether the backend accepted the removal.
     */
    suspend fun unregister(authorization: String, token: String, sequence: Long): Boolean
}
