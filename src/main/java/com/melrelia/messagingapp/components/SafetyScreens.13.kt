package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

// Landscape call layout: the brand and identity column on the left; on the right the
// scrolling call details with their option buttons and call controls, followed by the
// row of action buttons.
@Composable
internal fun LandscapeCallContent(
    label: String,
    isVideo: Boolean,
    status: String,
    timer: String?,
    isIncoming: Boolean,
    isEnded: Boolean,
    isMuted: Boolean,
    isSpeaker: Boolean,
    isCameraOn: Boolean,
    isConnected: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onFlipCamera: () -> Unit,
    onReturn: () -> Unit,
    privacy: String?,
    onPrivacy: (() -> Unit)?,
    acceptEnabled: Boolean,
    onKindSelect: ((Boolean) -> Unit)?,
    onCallAgain: (() -> Unit)?,
    peerLabel: String?,
    compactFrame: @Composable BoxScope.() -> Unit,
) {
    SafetySystemBars()
    Row(
        Modifier
            .fillMaxSize()
            .background(alabaster)
            .safeDrawingPadding()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A weight of 1.1 against 1 gives this column about 52% of the width left after the 16 dp
        // gap.
        Column(Modifier.weight(1.1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SafetyBrand(
                when {
                    // Ended wins over incoming here too, keeping the brand text in step with the
                    // action row.
                    isEnded -> "CALL ENDED"
                    isIncoming -> "INCOMING"
                    else -> "FAMILY CALL"
                },
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(obsidian),
                contentAlignment = Alignment.Center,
            ) {
                compactFrame()
                // The frame is drawn first, so the identity tile covers it. Only a live video call
                // that is neither ended nor incoming leaves the frame uncovered.
                if (!isVideo || isEnded || isIncoming) {
                    IdentityTile(label, imageUrl = peerLabel)
                }
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weighted, scrolling column absorbs the leftover height, so the action row below
            // stays pinned at the bottom however long the details grow.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label may wrap to three lines before it is cut with an ellipsis.
                Text(
                    if (isEnded) "Call ended" else label,
                    color = obsidian,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(status, color = slate, style = MaterialTheme.typography.bodySmall)
                timer?.let { Text(it, color = obsidian, style = MaterialTheme.typography.titleMedium) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One button per call kind (audio, video); only the other kind can be picked.
                    listOf(false, true).forEach { video ->
                        OutlinedButton(
                            onClick = { onKindSelect?.invoke(video) },
                            Modifier.weight(1f).heightIn(min = 48.dp),
                            enabled = onKindSelect != null && video != isVideo,
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(
                                if (video) "Video" else "Voice",
                                fontWeight = if (video == isVideo) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
                privacy?.let {
                    Text(
                        text = it,
                        modifier = Modifier.semantics { role = Role.Image },
                        color = slate,
                    )
                }
                onPrivacy?.let { FamSafeSecondaryButton("Grant call access", it, Modifier.fillMaxWidth()) }
                // Call controls are hidden while ringing and after the end, leaving only the
                // bottom action buttons.
                if (!isIncoming && !isEnded) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        CallControl(if (isMuted) "Unmute" else "Mute", if (isMuted) Icons.Outlined.MicOff else Icons.Outlined.Mic, isMuted, isConnected, onToggleMute, Modifier.weight(1f))
                        CallControl("Speaker", Icons.Outlined.VolumeUp, isSpeaker, isConnected, onToggleSpeaker, Modifier.weight(1f))
                        // The camera control takes !isCameraOn the way mute takes isMuted, so both
                        // are flagged in their off state. It stays inert until a video call is
                        // connected.
                        CallControl(if (isCameraOn) "Camera" else "Camera off", if (isCameraOn) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff, !isCameraOn, isConnected && isVideo, onToggleCamera, Modifier.weight(1f))
                        // Flip also needs the camera on, so it stays inert on voice calls and
                        // while the camera is off.
                        CallControl("Flip", Icons.Outlined.Cameraswitch, false, isConnected && isVideo && isCameraOn, onFlipCamera, Modifier.weight(1f))
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ended is checked before incoming, so a call that ends while still ringing shows
                // only the post-call buttons and never Accept or Decline.
                when {
                    isEnded -> {
                        // With no onCallAgain, the return button is the only weighted child and
                        // takes the full row width.
                        onCallAgain?.let { FamSafePrimaryButton("Call again", it, Modifier.weight(1f)) }
                        FamSafeSecondaryButton("Return to conversation", onReturn, Modifier.weight(1f))
                    }

                    // Decline here and End call below both run onDecline. Rejecting a ringing call
                    // and hanging up a live one take the same path.
                    isIncoming -> {
                        FamSafeDestructiveButton("Decline", onDecline, Modifier.weight(1f))
                        // Accept can be disabled through acceptEnabled while Decline always stays
                        // enabled, so a ringing call can always be rejected.
                        FamSafePrimaryButton("Accept call", onAccept, Modifier.weight(1f), enabled = acceptEnabled)
                    }

                    else -> FamSafeDestructiveButton("End call", onDecline, Modifier.fillMaxWidth(), icon = Icons.Outlined.CallEnd)
                }
            }
        }
    }
}
