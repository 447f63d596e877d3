package com.melrelia.messagingapp.sos

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.components.SosSenderContent
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The sender-side SOS screen, shown over the lock screen. The acting buttons
 * ("False alarm" / "I'm OK") only run after the keyguard has been dismissed.
 */
class SosActiveActivity : ComponentActivity() {
    // While this screen is up it records the SOS audio clip that SosAudioCapture.request asks for.
    private val audioCapture by lazy { SosAudioCapture(this, lifecycleScope) {} }
    private val audioRequests = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a string "event_id" extra starts nothing.
            intent.getStringExtra("event_id")?.let(audioCapture::start)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the activity methods and the matching window flags are set. FLAG_KEEP_SCREEN_ON
        // stops the display from timing out while the screen is shown.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )

        // Without a signed-in user the activity finishes before it binds the store, registers the
        // receiver or sets content. onDestroy still runs afterwards.
        val userId = SessionManager.getUserId(this) ?: run {
            finish()
            return
        }
        // Binding comes before setContent, so the sender flow collected below belongs to this
        // user.
        SosStateStore.bind(this, userId)
        ContextCompat.registerReceiver(this, audioRequests, IntentFilter(SosAudioCapture.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Set only after registration, so the flag is never true while no receiver is listening.
        SosAudioCapture.receiverActive = true

        setContent {
            MessagingAppTheme {
                val senderState by SosStateStore.sender.collectAsState()
                // Tick every 30 seconds so the elapsed-time display keeps updating
                // while the screen is held, even without other recompositions.
                var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // The effect starts once, is cancelled when the composition leaves, and the loop
                // ends through isActive. For example, opened at 0 s, the clock updates at 30 s and
                // 60 s, so the elapsed time can lag by up to 30 seconds.
                LaunchedEffect(Unit) {
                    while (isActive) {
                        delay(30_000)
                        nowMillis = System.currentTimeMillis()
                    }
                }
                val ui = sosSenderUi(state = senderState, now = nowMillis)

                // Keying remember on the activity keeps the same lambda across recompositions.
                val onDismiss = remember(this@SosActiveActivity) {
                    {
                        runAfterSenderUnlock(this@SosActiveActivity) {
                            // The close runs in lifecycleScope, so it is cancelled if the activity
                            // is destroyed first.
                            lifecycleScope.launch { SosSender.close(this@SosActiveActivity, "false_alarm") }
                        }
                    }
                }
                val onImOk = remember(this@SosActiveActivity) {
                    {
                        runAfterSenderUnlock(this@SosActiveActivity) {
                            lifecycleScope.launch { SosSender.close(this@SosActiveActivity, "im_ok") }
                        }
                    }
                }
                val onCallTrusted: () -> Unit = remember(this@SosActiveActivity) {
                    {
                        // Only opens the dialer with the bare action; nothing is
                        // dialled from here.
                        runCatching { startActivity(Intent(Intent.ACTION_DIAL)) }
                        // The trailing Unit makes the lambda return Unit rather than the Result
                        // from runCatching.
                        Unit
                    }
                }
                val onOpenFullApp = remember(this@SosActiveActivity) {
                    {
                        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task has
                        // the activities above it cleared and receives this intent, instead of a
                        // new instance being stacked.
                        val intent = Intent(this@SosActiveActivity, MainActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            )
                        // intentionally ignored
                        runCatching { startActivity(intent) }
                        Unit
                    }
                }
                val onClose = remember(this@SosActiveActivity) {
                    {
                        // Unlike the acting buttons, closing needs no unlock. It clears the closed
                        // state, posts the status notification and then finishes.
                        SosStateStore.dismissClosed(this@SosActiveActivity)
                        SosStatusNotification.show(this@SosActiveActivity)
                        finish()
                    }
                }
                SosSenderContent(
                    state = ui,
                    onFalseAlarm = onDismiss,
                    onImOk = onImOk,
                    onEmergencyCall = onCallTrusted,
                    onMessageFamily = onOpenFullApp,
                    onClose = onClose,
                )
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Harmless if it refuses; the buttons still require an unlock before acting.
        val km = getSystemService(KeyguardManager::class.java) ?: return
        // The dismiss request is made only when the device is not locked, which covers a keyguard
        // that needs no credential.
        if (!km.isDeviceLocked) {
            runCatching { km.requestDismissKeyguard(this, null) }
        }
    }

    override fun onDestroy() {
        // The receiver is absent when onCreate finished early without a signed-in user.
        runCatching { unregisterReceiver(audioRequests) }
        // Cleared together with the unregister, so the flag drops once the receiver is gone.
        SosAudioCapture.receiverActive = false
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refresh the sender state each time the screen comes back.
        lifecycleScope.launch { SosSender.refresh(this@SosActiveActivity) }
    }
}
