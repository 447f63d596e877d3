package com.melrelia.messagingapp.extratime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.SessionManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Verifies the signed-in account is the request's guardian before acting.
 */
class ExtraTimeApprovalActivity : ComponentActivity() {
    // Mutable Compose state owned by the Activity. Assigned only on the main thread
    // (load/decide run on lifecycleScope.launch).
    private var request by mutableStateOf<ExtraTimeRequestDto?>(null)
    private var settings by mutableStateOf(ExtraTimeSettingsDto())
    private var message by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    /**
     * Not saved in the Bundle, so a recreated Activity starts with a new key.
     */
    private val key: String = UUID.randomUUID().toString() // one per open; reused on retry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ownerId = intent.getStringExtra("owner_id")
        // A request_id that fails UUID_RE is treated as missing, so the screen closes.
        val requestId = intent.getStringExtra("request_id")?.takeIf { GuardianExtraTime.UUID_RE.matches(it) }
        // The owner is checked here to close before any UI is shown; load checks the full session
        // again.
        if (ownerId == null || requestId == null || SessionManager.getUserId(this) != ownerId) {
            finish(); return // malformed, or no longer the signed-in account
        }
        load(ownerId, requestId)

        setContent {
            MessagingAppTheme {
                Surface(Modifier.fillMaxSize()) {
                    ExtraTimeApprovalSheet(
                        dto = request, settings = settings, isBusy = busy, message = message,
                        onDecide = { decision, grantMinutes -> decide(ownerId, requestId, decision, grantMinutes) },
                        onClose = { finish() },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Another request's notification: the screen reopens on that request, with a new key.
        if (intent.getStringExtra("request_id") != this.intent.getStringExtra("request_id")) { finish(); startActivity(intent) }
    }

    private fun load(ownerId: String, requestId: String) = lifecycleScope.launch {
        val s = SessionManager.getSession(this@ExtraTimeApprovalActivity)
            ?: run { finish(); return@launch }
        if (s.userId != ownerId) { finish(); return@launch } // signed-in as someone else
        val api = GuardianExtraTime.api()
        try {
            val response = api.get(ExtraTimeApi.bearer(s.token), requestId)
            val req = response.body()
            // On a failed or empty response, request stays null and settings are not fetched.
            if (!response.isSuccessful || req == null) { message = "This request is not available."; return@launch }
            request = req
            // The settings for the request's child drive the sheet's controls.
            api.forChild(ExtraTimeApi.bearer(s.token), req.child_id).body()?.let { settings = it.settings }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { message = "No connection. Try again." }
    }

    private fun decide(ownerId: String, requestId: String, decision: String, grantMinutes: Int?) =
        lifecycleScope.launch {
            busy = true
            when (val result = GuardianExtraTime.decide(this@ExtraTimeApprovalActivity, ownerId, requestId, decision, key, grantMinutes)) {
                is GuardianExtraTime.Decision.Done -> {
                    request = result.request
                    message = null
                    // Report the request as resolved.
                    GuardianExtraTime.resolved(applicationContext, result.request)
                }
                is GuardianExtraTime.Decision.AlreadyHandled -> { message = result.message; load(ownerId, requestId) }
                is GuardianExtraTime.Decision.Refused -> message = result.message
                GuardianExtraTime.Decision.WrongAccount -> finish()
                GuardianExtraTime.Decision.Offline -> message = "Not sent: no connection. Try again."
            }
            busy = false
        }

    companion object {
        /**
         * If this Activity is already on top, SINGLE_TOP reuses that instance rather than stacking
         * another, so for the same request its key and loaded request stay as they were.
         */
        fun intent(context: Context, owner: String, requestId: String): Intent =
            Intent(context, ExtraTimeApprovalActivity::class.java)
                .putExtra("owner_id", owner)
                .putExtra("request_id", requestId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
