package com.melrelia.messagingapp.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.utils.LiveAudioStreamer

/**
 * A composable button for toggling Live Audio Walkie-Talkie mode.
 *
 * When pressed, it:
 * 1. Requests the `RECORD_AUDIO` permission if not already granted.
 * 2. Starts [LiveAudioStreamer] for the target group.
 * 3. Animates its background to red while active.
 * 4. Cleans up resources via `DisposableEffect` if the user navigates away.
 *
 * @param targetGroupId The ID to stream to.
 */
@Composable
fun LiveMicButton(targetGroupId: String) {
    val context = LocalContext.current
    // Track whether we're currently streaming
    val isStreaming = remember { mutableStateOf(false) }
    
    // Instantiate the streamer utility once per groupId
    val streamer = remember(targetGroupId) {
        // Keyed on targetGroupId, so a new group id builds a fresh streamer instead of reusing the
        // one bound to the previous group.
        LiveAudioStreamer(targetGroupId)
    }

    // Ensure we stop streaming and cleanup when the composable leaves the composition
    DisposableEffect(targetGroupId) {
        // Runs both on leaving the composition and when targetGroupId changes, and stops the
        // streamer captured when this effect started, which is the old group's one.
        onDispose {
            // Only a stream that was actually started is stopped, so disposing while idle never
            // calls stopStreaming.
            if (isStreaming.value) {
                streamer.stopStreaming()
                isStreaming.value = false
            }
        }
    }

    // Permission launcher to handle user response to Manifest.permission.RECORD_AUDIO
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                // If granted, start streaming right away
                isStreaming.value = true
                // Runs later, after the system dialog closes; on denial nothing changes and the
                // button stays idle.
                streamer.startStreaming()
            }
        }
    )

    // Dynamic UI colors based on mode (light idle state vs red recording state)
    val bgColor by animateColorAsState(
        targetValue = if (isStreaming.value) Color(0xFFEF4444) else Color(0xFFF1F5F9)
    )
    // Same flag as bgColor, but text and content color switch at once while the background fades.
    val contentColor = if (isStreaming.value) Color.White else Color(0xFF64748B)
    val buttonText = if (isStreaming.value) "LIVE MIC ON" else "Stream Audio"

    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bgColor)
            .clickable {
                // One tap toggles: it stops an active stream, otherwise it tries to start one.
                if (isStreaming.value) {
                    // Turn off
                    isStreaming.value = false
                    streamer.stopStreaming()
                } else {
                    // Turn on - first check permission
                    val permissionCheckResult = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    // With permission already held the stream starts at once, with no launcher
                    // round trip.
                    if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
                        isStreaming.value = true
                        streamer.startStreaming()
                    } else {
                        // Ask for permissions
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The dot shows only while streaming, so the idle button holds the label alone.
        if (isStreaming.value) {
            // Render a small dot to mimic a broadcast light
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )
        }

        Text(
            text = buttonText,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
    }
}
