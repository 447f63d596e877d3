package com.melrelia.messagingapp.session

import com.melrelia.messagingapp.api.AuthResponse

/**
 * Carries the full login response from the sign-in screen to the activity that persists it. The
 * screen's callback passes only the token, id and role, so the refresh fields travel here.
 */
object LoginHandoff {
    @Volatile private var pending: AuthResponse? = null

    fun put(response: AuthResponse) {
        pending = response
    }

    /** Returns the stored response once; a second call gets null. */
    @Synchronized
    fun take(): AuthResponse? = pending.also { pending = null }
}
