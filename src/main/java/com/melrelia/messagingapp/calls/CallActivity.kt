/*
 * Shows the in-call screen for the single call held in CallController.state, but only for intents
 * whose session and owner ids match that state and the signed-in user. The screen watches the
 * controller's state flow and closes itself once that state no longer refers to its session.
 * onNewIntent can rebind the activity to another session that passes the same checks.
 */
package com.melrelia.messagingapp.calls

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.SessionManager

import kotlinx.coroutines.delay

class CallActivity : ComponentActivity() {

    /** Mutable so onNewIntent can update it, re-running the binding LaunchedEffect. */
    private var sessionId by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An intent that does not match the current call closes the activity before any window
        // flags or content are set.
        if (!readIntent(intent)) { finish(); return }

        val current = CallController.state.value
        // Only incoming calls get show-when-locked and turn-screen-on, so they can be answered
        // over the lock screen.
        if (current?.incoming == true) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            val callState by CallController.state.collectAsState()

            LaunchedEffect(callState?.id, callState?.phase, sessionId) {
                // A mismatch is checked again after 150 ms, and the activity finishes only if the
                // state still names another session or none.
                if (callState?.id != sessionId) {
                    delay(150)
                    if (CallController.state.value?.id != sessionId) finish()
                }
                // The keep-screen-on flag set in onCreate stays until the call reaches ENDED or
                // ERROR.
                if (callState?.phase in setOf(CallPhase.ENDED, CallPhase.ERROR)) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            val state = callState
            // Nothing is drawn while the state does not match, because finish may still be
            // pending.
            if (state == null || state.id != sessionId) return@setContent

            MessagingAppTheme {
                CallScreen(state, ::finish)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (readIntent(intent)) {
            setIntent(intent)
        }
    }

    /**
     * Returns false and leaves sessionId unchanged unless a call state exists and the session_id
     * extra, the owner_id extra and the stored user id all match it.
     */
    private fun readIntent(intent: Intent): Boolean {
        val state = CallController.state.value ?: return false
        val intentSid = intent.getStringExtra("session_id")
        val intentOwner = intent.getStringExtra("owner_id")
        if (intentSid != state.id) return false
        if (intentOwner != state.ownerId) return false
        if (SessionManager.getUserId(this) != state.ownerId) return false
        sessionId = state.id
        if (state.incoming) IncomingCallOverlayService.dismiss(this)
        return true
    }

    /**
     * The foreground flag is set on resume and cleared in onPause before super.
     */
    override fun onResume() { super.onResume(); ActiveChatTracker.setAppInForeground(true) }
    override fun onPause() { ActiveChatTracker.setAppInForeground(false); super.onPause() }
}
