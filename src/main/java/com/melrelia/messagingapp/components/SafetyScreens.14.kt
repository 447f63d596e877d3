/*
 * Draws the landscape layout of an active call, a shared labelled toggle control, and an emergency
 * and recovery entry point. LandscapeCallContent places three regions inside one Box: a centred
 * title, a top-start column with minimize, call-type buttons and a transfer banner, and a top-end
 * scrolling row of controls ending in the end-call button. The call layout keeps no state of its
 * own: every flag comes in as a parameter, and nearly every control passes its click to a caller
 * lambda. The caller therefore owns the mute, camera and speaker state and must recompose with new
 * values. GuardianRecoveryEntry reads the shared auth state to decide whether to warn, then always
 * offers SOS and guardian recovery.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SettingsVoice
import androidx.compose.material.icons.outlined.Sos
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.AuthState
import com.melrelia.messagingapp.sos.SosSender
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.crimson
import com.melrelia.messagingapp.ui.theme.hint
import com.melrelia.messagingapp.ui.theme.ink
import com.melrelia.messagingapp.ui.theme.inkSecondary
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Stateless call screen for landscape: it reads flags such as isMuted, speakerOn and isVideoCall
 * but never changes them. Visible results change only when the caller passes new values.
 */
@Composable
private fun LandscapeCallContent(
    title: String,
    hideContent: Boolean,
    accessibilityTitle: String,
    subtitle: String,
    isMuted: Boolean,
    isCamOff: Boolean,
    supportsVideo: Boolean,
    isVideoCall: Boolean,
    isFrontCamera: Boolean,
    isCameraFlipping: Boolean,
    onMuteClick: () -> Unit,
    onCamClick: () -> Unit,
    onSwitchClick: () -> Unit,
    onOpenRestrictions: () -> Unit,
    onRetryCallClick: () -> Unit,
    onEndClick: () -> Unit,
    onOpenKeypadClick: () -> Unit,
    callSpeakerLabel: String,
    onToggleSpeakerClick: () -> Unit,
    speakerOn: Boolean,
    onPipClick: ((Boolean) -> Unit)?,
    onMinimizeClick: () -> Unit,
    transferStatus: String?,
    cameraExpression: (@Composable (Modifier) -> Unit)?,
) {
    // The safe-drawing insets are applied before the fixed 18/12 dp padding, so controls stay
    // clear of system bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // When hideContent is true the visible title becomes dots. The semantics block still sets
        // contentDescription to accessibilityTitle in both cases, so screen readers hear
        // accessibilityTitle either way. The 0.72 width fraction, centred, leaves 14% of the width
        // on each side.
        Text(
            text = if (hideContent) "•••••" else title,
            color = ink,
            maxLines = 2,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(0.72f)
                .padding(top = 4.dp)
                .semantics {
                    contentDescription = accessibilityTitle
                },
        )
        // The column is capped at 148 dp so the minimize button, call-type buttons and banner stay
        // a narrow strip in the top-start corner.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .widthIn(max = 148.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            HorizontalNavigationButton(
                onClick = onMinimizeClick,
                direction = NavigationDirection.Down,
                contentDescription = "Minimize call",
            )
            if (supportsVideo) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Draws two buttons in a fixed order, "Video call" then "Voice call", and each
                    // passes its own boolean to onPipClick. If onPipClick is null, both buttons do
                    // nothing. The button whose mode matches isVideoCall is tinted cobalt. For
                    // example, isVideoCall = false makes "Voice call" cobalt and "Video call"
                    // slate.
                    listOf(true, false).forEach { video ->
                        OutlinedButton(onClick = { onPipClick?.invoke(video) }) {
                            Text(
                                text = if (video) "Video call" else "Voice call",
                                color = if (video == isVideoCall) cobalt else slate,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            // A null transferStatus hides the banner completely. The polite live region makes
            // screen readers announce new status text without interrupting current speech.
            if (transferStatus != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = crimson.copy(alpha = 0.18f),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(
                        text = transferStatus,
                        color = hint,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(horizontal = 7.dp, vertical = 5.dp)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
            }
        }
        // The control row scrolls sideways, so the controls can still be reached when the screen
        // is narrower than the row.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 82×58 dp preview box appears only for video-capable calls. If cameraExpression
            // is null, the box stays an empty obsidian rectangle.
            if (supportsVideo) {
                Box(
                    modifier = Modifier
                        .size(width = 82.dp, height = 58.dp)
                        .background(obsidian, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    cameraExpression?.invoke(Modifier.fillMaxSize())
                }
                Text(
                    text = "Cam",
                    color = inkSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 6.dp, end = 12.dp),
                )
            }
            // Mute is always enabled, and isMuted drives the highlighted state. The description
            // names the action the click will perform, not the current state.
            LandscapeControl(
                active = isMuted,
                icon = Icons.Outlined.MicOff,
                description = if (isMuted) "Unmute" else "Mute",
                enabled = true,
                onClick = onMuteClick,
            )
            // The camera toggle exists only when supportsVideo is true, and it is disabled unless
            // the call is currently a video call.
            if (supportsVideo) {
                LandscapeControl(
                    active = isCamOff,
                    icon = Icons.Outlined.VideocamOff,
                    description = if (isCamOff) "Start camera" else "Stop camera",
                    enabled = isVideoCall,
                    onClick = onCamClick,
                )
            }
            LandscapeControl(
                active = speakerOn,
                icon = Icons.Outlined.SettingsVoice,
                description = callSpeakerLabel,
                enabled = true,
                onClick = onToggleSpeakerClick,
            )
            // This is a read-only indicator: it is disabled and its click does nothing. The icon
            // depends on supportsVideo, while the description depends on isVideoCall, so the two
            // can differ.
            LandscapeControl(
                active = false,
                icon = if (supportsVideo) Icons.Filled.Videocam else Icons.Filled.RecordVoiceOver,
                description = if (isVideoCall) "Video" else "Voice",
                enabled = false,
                onClick = {},
            )
            // The lambda wrapper only calls onOpenKeypadClick, so it behaves the same as passing
            // the function directly.
            LandscapeControl(
                active = false,
                icon = Icons.Outlined.GridView,
                description = "Keypad",
                enabled = true,
                onClick = { onOpenKeypadClick() },
            )
            LandscapeControl(
                active = false,
                icon = Icons.Outlined.MoreVert,
                description = "More",
                enabled = true,
                onClick = onOpenRestrictions,
            )
            Spacer(Modifier.width(10.dp))
            // End call is a plain clickable 46 dp crimson circle, not a LandscapeControl, so it
            // has no enabled or active state. Its description is given on the Icon.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(crimson, CircleShape)
                    .clickable(onClick = onEndClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.CallEnd,
                    contentDescription = "End call",
                    tint = hint,
                )
            }
        }
    }
}

/**
 * Wraps GuardianActionButton with compact fixed to false and 4 dp of horizontal padding, so every
 * button in the landscape row is sized and spaced the same way.
 */
@Composable
private fun LandscapeControl(
    active: Boolean,
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    GuardianActionButton(
        description = description,
        enabled = enabled,
        active = active,
        compact = false,
        onClick = onClick,
        icon = icon,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/**
 * Labelled toggle whose checked state is whatever isActive the caller passes. The onCheckedChange
 * handler ignores the new value and calls onClick. The button therefore changes appearance only
 * after the caller updates its own state and recomposes.
 */
@Composable
internal fun CallControl(
    label: String,
    icon: ImageVector,
    isActive: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Unchecked buttons use a white container with an obsidian icon, and checked buttons use
        // blueFaint with a cobalt icon. When enabled is false, clicks have no effect.
        FilledIconToggleButton(
            checked = isActive,
            onCheckedChange = { onClick() },
            modifier = Modifier.size(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(17.dp),
            colors = IconButtonDefaults.filledIconToggleButtonColors(
                containerColor = Color.White,
                contentColor = obsidian,
                checkedContainerColor = blueFaint,
                checkedContentColor = cobalt,
            ),
        ) {
            Icon(icon, contentDescription = label)
        }
        // The same label is used for the icon's content description and for the visible caption
        // under the button.
        Text(
            text = label,
            color = slate,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Emits its text and buttons as loose siblings with no container, so the caller's Column or other
 * layout decides how they are arranged.
 */
@Composable
internal fun GuardianRecoveryEntry() {
    val context = LocalContext.current
    // collectAsState subscribes to AuthSessions.state, so the warning below appears or disappears
    // as the auth state changes.
    val authState by AuthSessions.state.collectAsState()
    // The warning appears only for REAUTH_REQUIRED and SIGNED_OUT, and any other state shows
    // nothing here. The SOS and recovery buttons below are shown in every auth state.
    if (authState in setOf(AuthState.REAUTH_REQUIRED, AuthState.SIGNED_OUT)) {
        Text(
            text = "Your FamSafe sign-in is unavailable. Online chat and Extra Time may not work. Guardian recovery and Android emergency calls remain available.",
            color = slate,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FamSafeTertiaryButton(
        text = "Send FamSafe SOS",
        onClick = { SosSender.trigger(context, "button") },
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = Icons.Outlined.Sos,
    )
    Text(
        text = "FamSafe SOS needs authenticated connectivity. Without it, the request is kept pending; use Android emergency calling for immediate help.",
        color = slate,
        style = MaterialTheme.typography.bodySmall,
    )
    // Opens guardian recovery through GuardianRecoveryActivity.open, using the same local context
    // as the SOS button.
    FamSafeSecondaryButton(
        text = "Guardian recovery",
        onClick = { GuardianRecoveryActivity.open(context) },
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = Icons.Outlined.Key,
    )
}
