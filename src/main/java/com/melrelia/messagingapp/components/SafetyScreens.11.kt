/*
 * Lays out the body of a family voice or video call inside a caller's Column, and every branch is
 * driven by the flags and strings passed in. The flags ended, incoming and video pick the label
 * text and decide which parts of the media card appear. The caller's mediaBackground slot is drawn
 * beneath the identity overlay. User input leaves only through the optional onVideoSelected and
 * onGrantAccess callbacks, so a null callback turns off the matching control.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

// Content of the family call page: brand line, heading, voice/video switch, the media card
// with the caller's identity, the call status and the grant-access button.
@Composable
private fun ColumnScope.SafetyCallPageContent(
    ended: Boolean,
    incoming: Boolean,
    video: Boolean,
    status: String?,
    onGrantAccess: (() -> Unit)?,
    onVideoSelected: ((Boolean) -> Unit)?,
    mediaBackground: @Composable BoxScope.() -> Unit,
    remoteName: String,
    remoteDetail: String,
    callMeta: String,
    stateMessage: String?,
    remoteVideoShown: Boolean
) {
    // The ended flag outranks incoming: takeIf yields null unless ended, so the elvis falls
    // through. For example, ended=false and incoming=true gives "INCOMING", and both false gives
    // "FAMILY CALL".
    SafetyBrand("CALL ENDED".takeIf { ended } ?: if (incoming) "INCOMING" else "FAMILY CALL")
    SafetyHeading(
        "Family communication",
        "Stay connected",
        if (video) "Video call" else "Voice call"
    )
    Row(
        Modifier
            .fillMaxWidth()
            .background(blueFaint, RoundedCornerShape(13.dp))
            .padding(4.dp)
    ) {
        // false is the voice option, true the video option; the current one can't be picked again.
        for (option in listOf(false, true)) {
            // The surface is clickable only when a callback exists and the option differs from the
            // current mode. For example, with video=true the Voice surface can be tapped and the
            // white Video surface is disabled.
            Surface(
                onClick = { onVideoSelected?.invoke(option) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                enabled = onVideoSelected != null && option != video,
                shape = RoundedCornerShape(10.dp),
                color = if (option == video) Color.White else blueFaint
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        if (option) "Video" else "Voice",
                        fontWeight = if (option == video) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
    // The minimum height depends on screen height, so a 700dp-tall screen gets 180dp and an 800dp
    // one gets 280dp. The clip after the background keeps children, including mediaBackground,
    // inside the same rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = (if (LocalConfiguration.current.screenHeightDp < 740) 180 else 280).dp)
            .background(
                Brush.radialGradient(listOf(Color(0xFF344E75), obsidian)),
                RoundedCornerShape(25.dp)
            )
            .clip(RoundedCornerShape(25.dp)),
        contentAlignment = Alignment.Center
    ) {
        // It is drawn first so the Column below stacks on top of it.
        mediaBackground()
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The identity tile shows on voice calls, and on video calls only once ended or while
            // incoming. An active outgoing video call hides it and leaves room for the media
            // background.
            if (!video || ended || incoming) IdentityTile(
                remoteName,
                imageUrl = remoteDetail
            )
            // Once the call has ended, the caller's name gives way to "Call ended".
            Text(
                if (ended) "Call ended" else remoteName,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                callMeta,
                color = Color(0xFFD4E1F5),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            if (stateMessage != null) Text(
                stateMessage,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            // This camera icon fills the card while a live video call has no remote video shown.
            // Its null content description means accessibility services skip it.
            if (video && !remoteVideoShown && !ended) Icon(
                Icons.Outlined.Videocam,
                null,
                Modifier.size(48.dp),
                tint = Color.White
            )
        }
    }
    // The polite live region lets accessibility services announce status changes without
    // interrupting. A null status adds nothing to the layout.
    status?.let { Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = slate) }
    // The grant-access button appears only when a callback is supplied.
    onGrantAccess?.let { FamSafeSecondaryButton("Grant call access", it, Modifier.fillMaxWidth()) }
}
