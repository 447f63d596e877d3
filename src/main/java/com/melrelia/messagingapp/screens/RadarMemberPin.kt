/*
 * Draws one family member as a Radar marker: a ringed avatar with a place emoji badge, above a
 * white label with the name, battery level, battery trend, the time since the last report and an
 * outside-zone warning. The ring colour is chosen once and reused for the border, the avatar
 * background and the fallback initial. updatedAgo turns the report timestamp into short age text
 * and takes now as a parameter, so it can be called with a fixed clock.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.amber
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import kotlin.math.roundToInt

/**
 * One family member on the Radar: avatar ring, place emoji, name, battery and how long ago the
 * position was reported. The ring turns coral for an alert and amber outside every Safe Zone.
 */
@Composable
fun RadarMemberPin(
    name: String,
    photoUrl: String?,
    batteryPct: Int?,
    isZoneOut: Boolean,
    lastUpdatedMs: Long,
    isAlert: Boolean,
    telemetry: RadarMemberTelemetry? = null,
    avatar: ImageBitmap? = null,
) {
    // Alert wins over zone-out, so a member with both flags gets the coral ring.
    val ring = when {
        isAlert -> coral
        isZoneOut -> amber
        else -> cobalt
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The 56 dp box is 8 dp larger than the 48 dp ring, which leaves room for the emoji badge
        // at its top-right corner.
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // The order matters: the 3 dp border is drawn first, 3 dp of padding moves the content
            // inside it, and only then is the picture clipped and tinted.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .border(3.dp, ring, CircleShape)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(ring.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // A preloaded bitmap comes first, then the photo URL, then the name's first letter
                // in the ring colour.
                when {
                    avatar != null -> Image(
                        bitmap = avatar,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                    )
                    // The literal text "null" is rejected along with null and blank, so such a URL
                    // falls back to the initial.
                    !photoUrl.isNullOrBlank() && photoUrl != "null" -> AsyncImage(
                        model = photoUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                    )
                    else -> Text(
                        name.take(1).uppercase(),
                        color = ring,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                }
            }
            // The badge is offset 2 dp right and 2 dp up past the corner; the pin emoji stands in
            // when no telemetry is given.
            Text(
                telemetry?.emoji ?: "📍",
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp),
            )
        }
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines = 1 keeps a long name on one line, so labels stay the same height across
            // pins.
            Text(name, color = obsidian, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only a 0–100 reading is shown.
                batteryPct?.takeIf { it in 0..100 }?.let { level ->
                    Text(
                        "🔋$level%",
                        color = if (level <= 10) coral else emerald,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // A positive trend means the battery gained charge since the previous reading.
                telemetry?.batteryTrendDelta?.takeIf { it != 0.0 }?.let { delta ->
                    Text(
                        (if (delta > 0) "+" else "") + delta.roundToInt() + "%",
                        color = if (delta > 0) emerald else coral,
                        fontSize = 11.sp,
                    )
                }
                // The age text is computed at composition and changes only when the pin
                // recomposes.
                Text(updatedAgo(lastUpdatedMs), color = slate, fontSize = 11.sp)
            }
            if (isZoneOut) {
                Text("Outside Safe Zones", color = amber, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** "now" under a minute, then minutes, hours and days; a time ahead of the clock reads as now. */
internal fun updatedAgo(lastUpdatedMs: Long, now: Long = System.currentTimeMillis()): String {
    // A negative age is clamped to zero, and integer division drops partial minutes: 150,000 ms is
    // 2 minutes, so the text is "2m ago".
    val minutes = (now - lastUpdatedMs).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m ago"
        // Hours and days also round down: 90 minutes gives "1h ago", and 3,000 minutes gives "2d
        // ago".
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        else -> "${minutes / (24 * 60)}d ago"
    }
}

@Preview(showBackground = true)
@Composable
private fun RadarMemberPinPreview() {
    // Preview only, rendered inside MessagingAppTheme.
    MessagingAppTheme {
        `ComposableSingletons$LocationMapScreenKt`.samplePins()
    }
}
