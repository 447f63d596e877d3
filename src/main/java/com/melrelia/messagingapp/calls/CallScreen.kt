/*
 * Renders one call from its CallState and routes user actions back to CallController, starting
 * media only once microphone (and, for video, camera) permissions are held. Media start runs
 * through startMediaIfPermitted: it starts at once if everything is granted, otherwise it requests
 * permissions, first asking to dismiss the keyguard on a locked device. pendingPermissionCallId
 * marks a request in flight, and every callback checks it against the current call. The screen
 * also ticks a call-duration label once a second and can place a new call to the same peer or
 * group after a confirmation.
 */
package com.melrelia.messagingapp.calls

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.components.SafetyCallContent
import com.melrelia.messagingapp.utils.ContactCache
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.delay

@Composable
fun CallScreen(state: CallState, onExit: () -> Unit) {
    val context = LocalContext.current
    // Holds the call id while a keyguard dismissal or permission request is in flight. While it is
    // non-null, startMediaIfPermitted returns early and the retry action is hidden. It is not
    // keyed on state.id, so callbacks compare it with the current call id instead.
    val pendingPermissionCallId = remember { mutableStateOf<String?>(null) }
    // Keyed on state.id, so an error left from a previous call is dropped when a different call is
    // shown.
    val permissionError = remember(state.id) { mutableStateOf<String?>(null) }
    // A voice call yields only RECORD_AUDIO; a video call yields RECORD_AUDIO plus CAMERA, two
    // entries.
    val requiredPermissions = remember(state.video) {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (state.video) add(Manifest.permission.CAMERA)
        }.toTypedArray()
    }
    // Clears the in-flight marker first. It then acts only if the result belongs to the call that
    // is both shown here and current in CallController, with media still accepted; otherwise the
    // result is discarded.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val callId = pendingPermissionCallId.value
        pendingPermissionCallId.value = null
        if (callId != null && callId == state.id &&
            CallController.state.value?.id == callId &&
            CallController.state.value?.mediaAccepted == true
        ) {
            // Each permission counts as granted if this result reports it granted or
            // checkSelfPermission already shows it held.
            val allGranted = requiredPermissions.all { result[it] == true || ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (allGranted) {
                permissionError.value = null
                CallController.startMedia(callId)
            } else {
                // Setting a note while the marker is null lets the onDismiss action below retry
                // the permission flow.
                permissionError.value = if (state.video)
                    "Microphone and camera access are required for a video call."
                else
                    "Microphone access is required for a voice call."
            }
        }
    }
    // Returns early unless the shown call accepted media, is the controller's current call with
    // media accepted, and no request is pending. With every permission already held, it starts
    // media without any prompt.
    fun startMediaIfPermitted() {
        if (!state.mediaAccepted || CallController.state.value?.id != state.id) return
        if (CallController.state.value?.mediaAccepted != true || pendingPermissionCallId.value != null) return
        val grantedAll = requiredPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (grantedAll) {
            CallController.startMedia(state.id)
            return
        }
        val callId = state.id
        // Set before any prompt, so a second call made during the prompt stops at the pending
        // check above.
        pendingPermissionCallId.value = callId
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        val activity = context as? Activity
        // On a locked device, ask to dismiss the keyguard before requesting permissions.
        if (keyguardManager.isKeyguardLocked && activity != null) {
            // The dismissal result can arrive after the activity or the call has changed, so the
            // request is launched only if all of them are still valid.
            keyguardManager.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    if (!activity.isFinishing && !activity.isDestroyed &&
                        pendingPermissionCallId.value == callId &&
                        CallController.state.value?.id == callId &&
                        CallController.state.value?.mediaAccepted == true
                    ) {
                        launcher.launch(requiredPermissions)
                    } else {
                        // Clearing the marker keeps a later retry from being blocked forever.
                        pendingPermissionCallId.value = null
                    }
                }

                override fun onDismissCancelled() {
                    pendingPermissionCallId.value = null
                    permissionError.value = "Unlock your phone to grant call permissions."
                }

                // A dismissal error is handled the same as a cancellation.
                override fun onDismissError() = onDismissCancelled()
            })
        } else {
            // Used when the device is unlocked or the context is not an Activity.
            launcher.launch(requiredPermissions)
        }
    }
    // Re-runs when the call id or mediaAccepted changes, but starts the permission flow only in
    // RINGING. Accepting during ringing triggers it; other phases skip it.
    LaunchedEffect(state.id, state.mediaAccepted) {
        if (state.mediaAccepted && state.phase == CallPhase.RINGING) {
            startMediaIfPermitted()
        }
    }
    // Used for the back press. The on-screen end button only calls CallController.end and stays on
    // this screen.
    fun endCall() {
        CallController.end()
        onExit()
    }
    BackHandler { endCall() }
    // Looks up the owner's cached contacts once per owner/peer pair and matches the peer id
    // ignoring case. The value is null when there is no match.
    val profilePictureUrl = remember(state.ownerId, state.peerId) {
        ContactCache.load(context, state.ownerId)
            .firstOrNull { it.id.equals(state.peerId, ignoreCase = true) }
            ?.profile_picture_url
    }
    val client = CallController.client
    // Holds the displayed duration in milliseconds and is reset per call.
    var nowElapsedMs by remember(state.id) { mutableLongStateOf(0L) }
    // Recomputes the duration from the connect and end timestamps against elapsed realtime. It
    // loops every second only while connected and not ended; otherwise it computes once and stops,
    // restarting when either timestamp changes.
    LaunchedEffect(state.id, state.connectedAtElapsedMs, state.endedAtElapsedMs) {
        while (true) {
            nowElapsedMs = callDurationMillis(
                state.connectedAtElapsedMs,
                state.endedAtElapsedMs,
                SystemClock.elapsedRealtime(),
            )
            if (state.endedAtElapsedMs != null || state.connectedAtElapsedMs == null) break
            delay(1_000L)
        }
    }
    // A non-null value shows the confirmation dialog for a new call, with that video flag.
    val pendingCallAgainVideo = remember(state.id) { mutableStateOf<Boolean?>(null) }
    // Does nothing unless this call is still the controller's current one and the signed-in user
    // owns it. A live call is ended first, then a new call goes to the group id if there is one,
    // else to the peer.
    fun callAgain(video: Boolean) {
        val ownsCurrentCall = CallController.state.value?.id == state.id &&
            SessionManager.getUserId(context) == state.ownerId
        if (!ownsCurrentCall) return
        val ended = state.phase == CallPhase.ENDED || state.phase == CallPhase.ERROR
        if (!ended) CallController.end()
        CallController.startOutgoing(
            context = context,
            peerId = state.groupId ?: state.peerId,
            peerName = state.peerName,
            video = video,
            isGroup = state.groupId != null,
        )
    }
    // Confirming clears the dialog before placing the call, so the dialog never stays open after
    // the call starts.
    pendingCallAgainVideo.value?.let { video ->
        AlertDialog(
            onDismissRequest = { pendingCallAgainVideo.value = null },
            title = { Text("Start a ${if (video) "video" else "voice"} call?") },
            text = { Text("This will place a new call.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingCallAgainVideo.value = null
                    callAgain(video)
                }) { Text("Call") }
            },
            dismissButton = {
                TextButton(onClick = { pendingCallAgainVideo.value = null }) { Text("Cancel") }
            },
        )
    }
    // Branch order matters: ERROR and ENDED come before the reconnecting flag, so a finished call
    // never shows "Reconnecting…". Any phase not matched, such as RINGING, falls to the incoming
    // label or "Calling…".
    val callStatus = when {
        state.phase == CallPhase.ERROR -> state.error ?: "Call failed"
        state.phase == CallPhase.ENDED -> "Your call has finished."
        state.reconnecting -> "Reconnecting…"
        state.phase == CallPhase.CONNECTED -> "Connected · ${if (state.video) "Video call" else "Voice call"}"
        state.phase == CallPhase.CONNECTING -> if (state.remoteRinging) "Ringing…" else "Connecting…"
        state.incoming -> "Incoming ${if (state.video) "video" else "voice"} call"
        else -> "Calling…"
    }
    // onDismiss retries the permission flow only while a note is shown, the call is live and
    // nothing is pending. onToggle opens the new-call dialog, and is withheld for an incoming call
    // not yet accepted. onCallAgain exists only after the call ended or failed.
    SafetyCallContent(
        name = state.peerName,
        hasVideo = state.video,
        status = callStatus,
        detail = state.connectedAtElapsedMs?.let { formatCallDuration(nowElapsedMs) },
        isRinging = state.incoming && !state.mediaAccepted && state.phase == CallPhase.RINGING,
        isEnded = state.phase == CallPhase.ENDED || state.phase == CallPhase.ERROR,
        isMuted = state.muted,
        isSpeakerOn = state.speakerEnabled,
        isCameraOn = state.cameraEnabled,
        controlsEnabled = client != null && state.mediaAccepted &&
            state.phase != CallPhase.ENDED && state.phase != CallPhase.ERROR,
        onAnswer = { CallController.acceptIncoming(state.id) },
        onEnd = { CallController.end() },
        onMute = CallController::toggleMute,
        onSpeaker = CallController::toggleSpeaker,
        onCamera = CallController::toggleCamera,
        onFlip = CallController::switchCamera,
        onExit = onExit,
        note = permissionError.value,
        onDismiss = if (
            permissionError.value != null &&
            state.phase != CallPhase.ENDED &&
            state.phase != CallPhase.ERROR &&
            pendingPermissionCallId.value == null
        ) ({ startMediaIfPermitted() }) else null,
        onToggle = if (
            state.phase != CallPhase.ENDED &&
            state.phase != CallPhase.ERROR &&
            (!state.incoming || state.mediaAccepted)
        ) ({ video: Boolean -> pendingCallAgainVideo.value = video }) else null,
        onCallAgain = if (state.phase == CallPhase.ENDED || state.phase == CallPhase.ERROR) {
            { callAgain(state.video) }
        } else null,
        photoUrl = profilePictureUrl,
        content = {
            if (state.video && client != null && state.phase != CallPhase.ENDED && state.phase != CallPhase.ERROR) {
                // Stacks one remote renderer per participant other than the owner in a 300 dp
                // column. Each renderer gets an equal weighted share of the height.
                Column(
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // key(id) keeps each renderer bound to the same participant when the list
                    // reorders or shrinks.
                    state.participants.filterNot { it == state.ownerId }.forEach { id ->
                        key(id) {
                            VideoRenderer(client, local = false, modifier = Modifier.fillMaxWidth().weight(1f), participantId = id)
                        }
                    }
                }
                // The local preview is overlaid in the top-end corner only while the camera is
                // enabled.
                if (state.cameraEnabled) {
                    VideoRenderer(client, local = true, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(86.dp, 116.dp))
                }
            }
        },
    )
}
