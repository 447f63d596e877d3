@file:JvmName("SosActiveActivityKt")

package com.melrelia.messagingapp.sos

import android.app.Activity
import android.app.KeyguardManager
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Runs [action] once the device is unlocked, as long as the activity is still alive
 * and the same session is still signed in. Does nothing without a session or
 * keyguard service.
 */
fun runAfterSenderUnlock(activity: Activity, action: () -> Unit) {
    // Captured before any unlock prompt so the action is dropped if the session changes while
    // waiting.
    val expected = SessionManager.getSession(activity) ?: return
    val km = activity.getSystemService(KeyguardManager::class.java) ?: return

    fun resume() {
        if (!activity.isFinishing && !activity.isDestroyed && !km.isDeviceLocked &&
            SessionManager.getSession(activity) == expected
        ) {
            action()
        }
    }

    if (!km.isDeviceLocked) {
        resume()
        return
    }
    // If the request throws, fails or is cancelled, the action never runs.
    runCatching {
        km.requestDismissKeyguard(
            activity,
            object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    resume()
                }
            },
        )
    }
}
