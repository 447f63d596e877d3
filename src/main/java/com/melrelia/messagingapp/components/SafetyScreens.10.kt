package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.alabaster

/**
 * Call screen. Shows the in-call controls and dispatches to [LandscapeCallContent]
 * when the screen width exceeds its height.
 */
@Composable
fun SafetyCallContent(
    name: String,
    hasVideo: Boolean,
    status: String,
    detail: String?,
    isRinging: Boolean,
    isEnded: Boolean,
    isMuted: Boolean,
    isSpeakerOn: Boolean,
    isCameraOn: Boolean,
    controlsEnabled: Boolean,
    onAnswer: () -> Unit,
    onEnd: () -> Unit,
    onMute: () -> Unit,
    onSpeaker: () -> Unit,
    onCamera: () -> Unit,
    onFlip: () -> Unit,
    onExit: () -> Unit,
    note: String? = null,
    onDismiss: (() -> Unit)? = null,
    acceptEnabled: Boolean = true,
    onToggle: ((Boolean) -> Unit)? = null,
    onCallAgain: (() -> Unit)? = null,
    photoUrl: String? = null,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // The comparison is strict, so a square screen uses the portrait layout below.
    val configuration = LocalConfiguration.current
    // When the available width exceeds the available height, the device is in
    // landscape. Pick the dedicated landscape layout.
    if (configuration.screenWidthDp > configuration.screenHeightDp) {
        // Every parameter is forwarded unchanged, so a new parameter must be passed here as well.
        LandscapeCallContent(
            name, hasVideo, status, detail,
            isRinging, isEnded, isMuted,
            isSpeakerOn, isCameraOn,
            controlsEnabled, onAnswer, onEnd,
            onMute, onSpeaker, onCamera,
            onFlip, onExit, note, onDismiss,
            acceptEnabled, onToggle,
            onCallAgain, photoUrl, content
        )
        // Without this return the portrait layout would also be composed under the landscape one.
        return
    }

    // The footer Column is declared after SafetyPage, so it draws on top of the scrolling page.
    Box(modifier = Modifier.fillMaxSize().background(alabaster), contentAlignment = Alignment.TopStart) {
        // Bottom padding reserves room for the pinned controls so the
        // last content isn't hidden behind them.
        val bottomReserve = when {
            // Ringing and ended screens show only the action row in the footer. The connected
            // state adds the control row above it, so it needs the larger reserve.
            isEnded || isRinging -> 76.dp
            else -> 158.dp
        }
        SafetyPage(modifier = Modifier.padding(bottom = bottomReserve)) {
            TopAlignedSectionBody {
            // Caller-supplied content always comes before the state-specific items.
            Box(Modifier.fillMaxWidth()) { content() }

            // Branch order sets precedence in the body: ringing over ended, then video over voice.
            if (isRinging) {
                // Incoming ring: big avatar.
                Spacer(Modifier.height(TopAlignedSectionBodySpacerSafety))
                AvatarCircle(name = name, size = 124.dp, accent = alabaster)
                // A null or blank note shows no card and no spacer.
                if (!note.isNullOrBlank()) {
                    Spacer(Modifier.height(28.dp))
                    FamSafeNoticeCard(note, accent = alabaster, onDismiss = onDismiss)
                }
                // The toggle row appears only when a handler is given. Its state mirrors hasVideo,
                // so the caller must flip hasVideo for the switch to move.
                if (onToggle != null) {
                    Spacer(Modifier.height(28.dp))
                    FamSafeHairlineRow("Enable video call on this phone", isOn = hasVideo, onToggle = onToggle)
                }
            } else if (isEnded) {
                // Ended: avatar with any inline note. The call actions sit in
                // the pinned footer below.
                Spacer(Modifier.height(TopAlignedSectionBodySpacerSafety))
                AvatarCircle(name = name, size = 124.dp, accent = alabaster)
                if (!note.isNullOrBlank()) {
                    Spacer(Modifier.height(28.dp))
                    // The ended note uses its own accent rather than alabaster, unlike the ringing
                    // note.
                    FamSafeNoticeCard(note, accent = Color(0xFFD7443B), onDismiss = onDismiss)
                }
            } else if (hasVideo) {
                // Active video layout: remote view above, self view below.
                Spacer(Modifier.height(TopAlignedSectionBodySpacerSafety))
                VideoSurface(
                    name = "Recipient",
                    accent = alabaster,
                    height = 200.dp,
                    shape = SafetyShape,
                    glyph = if (hasVideo) null else name
                )
                Spacer(Modifier.height(12.dp))
                VideoSurface(
                    name = "Your video",
                    accent = alabaster,
                    height = 160.dp,
                    shape = SafetyShape,
                    glyph = null
                )
            } else {
                // Connected: avatar above info.
                Spacer(Modifier.height(TopAlignedSectionBodySpacerSafety))
                AvatarCircle(name = name, size = 124.dp, accent = alabaster)
                Spacer(Modifier.height(28.dp))
                InfoStack(name = name, connected = !isEnded, connectionLine = status, controlsEnabled = controlsEnabled)
            }
            }
        }

        // Pinned call controls at the bottom of the screen, above the
        // navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .background(alabaster)
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Connected control row: Mute / Speaker / Camera / Flip.
            if (!isEnded && !isRinging) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The label names the action a tap performs, so it reads "Unmute" while muted.
                    CallControl(
                        label = if (isMuted) "Unmute" else "Mute", icon = if (isMuted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                        isActive = isMuted, modifier = Modifier.weight(1f),
                        enabled = controlsEnabled, onClick = onMute
                    )
                    CallControl(
                        label = "Speaker", icon = Icons.Outlined.VolumeUp,
                        isActive = isSpeakerOn, modifier = Modifier.weight(1f),
                        enabled = controlsEnabled, onClick = onSpeaker
                    )
                    // Highlighted while the camera is off, matching Mute, which is highlighted
                    // while muted. This control is only usable on a video call.
                    CallControl(
                        label = if (isCameraOn) "Camera" else "Camera off", icon = if (isCameraOn) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff,
                        isActive = !isCameraOn, modifier = Modifier.weight(1f),
                        enabled = controlsEnabled && hasVideo, onClick = onCamera
                    )
                    // Flipping needs a video call with the camera on, on top of controlsEnabled.
                    CallControl(
                        label = "Flip", icon = Icons.Outlined.Cameraswitch,
                        isActive = false, modifier = Modifier.weight(1f),
                        enabled = controlsEnabled && hasVideo && isCameraOn, onClick = onFlip
                    )
                }
            }

            // Actions.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (isEnded) {
                    // Call again is offered only when the caller supplies a handler.
                    if (onCallAgain != null) {
                        FamSafePrimaryButton(
                            "Call again", onCallAgain, modifier = Modifier.weight(1f),
                            leadingIcon = Icons.Outlined.Call
                        )
                    }
                    // With no onCallAgain this weighted button is alone in the row and takes its
                    // full width.
                    FamSafeSecondaryButton(
                        "Return to conversation", onExit, modifier = Modifier.weight(1f),
                        leadingIcon = Icons.Outlined.ChatBubbleOutline
                    )
                } else if (isRinging) {
                    // Decline ignores both controlsEnabled and acceptEnabled, so an incoming call
                    // can always be refused.
                    FamSafeDestructiveButton(
                        "Decline", onEnd, modifier = Modifier.weight(1f),
                        leadingIcon = Icons.Outlined.CallEnd, showsSpinner = false
                    )
                    // Only acceptEnabled gates Accept; controlsEnabled has no effect here.
                    FamSafePrimaryButton(
                        "Accept call", onAnswer, modifier = Modifier.weight(1f), enabled = acceptEnabled,
                        leadingIcon = Icons.Outlined.Call
                    )
                } else {
                    // This is the only action while connected, so it fills the row instead of
                    // sharing it by weight.
                    FamSafeDestructiveButton(
                        "End call", onEnd, modifier = Modifier.fillMaxWidth(),
                        leadingIcon = Icons.Outlined.CallEnd, showsSpinner = false
                    )
                }
            }
        }
    }
}
