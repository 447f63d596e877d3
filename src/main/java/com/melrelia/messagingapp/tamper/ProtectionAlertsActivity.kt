package com.melrelia.messagingapp.tamper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Parent-only screen showing the protection alerts and removal requests of the
 * signed-in account. It closes as soon as that account no longer matches the
 * owner it was opened for.
 */
class ProtectionAlertsActivity : FragmentActivity() {

    private var owner: String? = null
    private lateinit var biometric: BiometricHelper

    /** Child and event the opening intent asked to focus, if any. */
    private var focusChild by mutableStateOf<String?>(null)
    private var focusEvent by mutableStateOf<String?>(null)

    private var inbox by mutableStateOf<ProtectionInbox?>(null)

    /** Seen boundary from before this screen was opened; set once in load(). */
    private var seenBefore by mutableLongStateOf(Long.MAX_VALUE)
    private var message by mutableStateOf<String?>(null)
    private var loading by mutableStateOf(true)
    private var busy by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep alert contents out of screenshots and the recents preview.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        biometric = BiometricHelper(this)

        val owner = intent.getStringExtra("owner_id")
        // Owner match ignores case; a null signed-in id never matches, so the screen closes.
        if (owner == null || !SessionManager.getUserId(this).equals(owner, ignoreCase = true)) {
            // No owner, or not the signed-in account: leave now.
            finish()
            return
        }
        this.owner = owner
        focus(intent)
        // Follow cached inbox updates, but only those for this owner.
        lifecycleScope.launch {
            // A null or other-owner value is ignored, so inbox never shows another account's
            // cache.
            GuardianProtection.loaded.collectLatest { l ->
                if (l?.owner.equals(owner, ignoreCase = true)) inbox = l?.inbox
            }
        }

        setContent {
            MessagingAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = alabaster
                ) {
                    ProtectionInboxScreen(
                        inbox = inbox,
                        lastSeenAt = seenBefore,
                        loading = loading,
                        refreshing = busy,
                        status = message,
                        focusChild = focusChild,
                        focusEvent = focusEvent,
                        onRefresh = { load(owner) },
                        onDecide = { request, decision ->
                            decide(owner, request, decision)
                        },
                        onEventShown = { focusEvent = null },
                        onClose = { finish() }
                    )
                }
            }
        }
        load(owner)
    }

    /** Repeat taps reach the open screen here; adopt their focus and reload. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest tap rather than the one that first opened the
        // screen.
        setIntent(intent)
        focus(intent)
        // Reloads for the owner fixed in onCreate; this intent's owner_id is not read.
        owner?.let { load(it) }
    }

    override fun onResume() {
        super.onResume()
        // If the signed-in account changed while the screen was open, close
        // rather than show another account's protection state.
        val o = owner
        if (o != null && !SessionManager.getUserId(this).equals(o, ignoreCase = true)) finish()
    }

    private fun focus(intent: Intent) {
        // Only UUID-shaped ids are kept; anything else becomes null and nothing is focused.
        focusChild = intent.getStringExtra("child_id")
            ?.takeIf { GuardianProtection.UUID_RE.matches(it) }
        focusEvent = intent.getStringExtra("event_id")
            ?.takeIf { GuardianProtection.UUID_RE.matches(it) }
    }

    private fun load(owner: String) = lifecycleScope.launch {
        loading = true
        // Read the previous seen boundary before refresh/markSeen can move it.
        val cleared = GuardianProtection.seen(applicationContext, owner)
        val fetched = GuardianProtection.refresh(applicationContext, owner, false)
        // Checked again after the suspending refresh, because the signed-in account may have
        // changed during the network call.
        if (!SessionManager.getUserId(this@ProtectionAlertsActivity).equals(owner, ignoreCase = true)) {
            finish()
            return@launch
        }
        if (fetched == null) {
            message = "Protection alerts are unavailable right now. " +
                "Check your connection and try again."
        } else {
            message = null
            inbox = fetched
            // Long.MAX_VALUE means the boundary is not set yet, so only the first successful load
            // fixes it and later reloads keep the same highlight.
            if (seenBefore == Long.MAX_VALUE) {
                // With no boundary before the refresh, read it again afterwards.
                val effective = if (cleared != 0L) cleared
                    else GuardianProtection.seen(applicationContext, owner)
                seenBefore = effective
            }
            // Runs only after the old boundary is captured, so this visit still sees which alerts
            // were new since the last one.
            GuardianProtection.markSeen(applicationContext, owner)
        }
        loading = false
    }

    private fun decide(owner: String, request: RemovalRequest, decision: String) {
        // One sender shared by the immediate path and the biometric success path.
        fun send() = lifecycleScope.launch {
            busy = true
            when (val result = GuardianProtection.decide(
                applicationContext, owner, request.child_id, request.id, decision
            )) {
                is GuardianProtection.Decision.Done -> {
                    message = null
                    GuardianProtection.resolveRequest(
                        applicationContext,
                        result.request.child_name ?: "your child",
                        result.request
                    )
                    load(owner)
                }
                is GuardianProtection.Decision.AlreadyHandled -> {
                    message = result.message
                    // The request was settled elsewhere, so reload to show its current state
                    // alongside the server's message.
                    load(owner)
                }
                is GuardianProtection.Decision.Refused -> message = result.message
                GuardianProtection.Decision.WrongAccount -> finish()
                GuardianProtection.Decision.Offline ->
                    message = "Not sent: no connection. Try again."
            }
            // load() runs in its own coroutine, so busy clears before that reload finishes.
            busy = false
        }
        // Text passed to the first callback is shown as the message; send() runs only from the
        // second.
        if (decision == "approve") {
            // Approving needs a biometric confirmation first.
            biometric.authenticate(
                { message = it },
                { send() }
            )
        } else {
            send()
        }
    }

    companion object {
        /**
         * SINGLE_TOP routes repeat taps into onNewIntent instead of stacking screens. Null child
         * or event extras read back as null, clearing any earlier focus.
         */
        fun intent(
            context: Context,
            owner: String,
            child: String? = null,
            event: String? = null
        ): Intent = Intent(context, ProtectionAlertsActivity::class.java)
            .putExtra("owner_id", owner)
            .putExtra("child_id", child)
            .putExtra("event_id", event)
            // A new task is only needed when started from outside an Activity.
            .addFlags(
                (if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK) or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
    }
}
