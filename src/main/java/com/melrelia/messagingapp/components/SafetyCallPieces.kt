package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/** Corner shape shared by the call screen's media frames. */
val SafetyShape: Shape = RoundedCornerShape(24.dp)

/** Gap above the first item of a [TopAlignedSectionBody]. */
val TopAlignedSectionBodySpacerSafety = 24.dp

/** Full-width column whose items start at the top and are centred horizontally. */
@Composable
fun TopAlignedSectionBody(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** Round cobalt avatar with the initials of [name] drawn in [accent]. */
@Composable
fun AvatarCircle(name: String, size: Dp, accent: Color) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(0xFF88A6F9), cobalt))),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initialsOf(name),
            color = accent,
            fontWeight = FontWeight.Bold,
            // The initials scale with the circle: about a third of its diameter.
            fontSize = (size.value / 3f).sp,
        )
    }
}

/**
 * Framed media area of [height] with its [name] in the lower corner. A non-null [glyph] is shown
 * as initials in the middle, for a participant without video.
 */
@Composable
fun VideoSurface(name: String, accent: Color, height: Dp, shape: Shape, glyph: String?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(accent)
            .border(1.dp, designLine, shape),
    ) {
        if (glyph != null) {
            Text(
                text = initialsOf(glyph),
                modifier = Modifier.align(Alignment.Center),
                color = obsidian,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Text(
            text = name,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            color = slate,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Name and connection line of a voice call. The line turns cobalt once the call is connected and
 * its controls are usable, and is announced politely when it changes.
 */
@Composable
fun InfoStack(name: String, connected: Boolean, connectionLine: String, controlsEnabled: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = name,
            color = obsidian,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = connectionLine,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = if (connected && controlsEnabled) cobalt else slate,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// First two characters of a single word, otherwise the first letters of the first two words.
private fun initialsOf(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.firstOrNull()?.isLetterOrDigit() == true }
    val initials = if (words.size == 1) words.first().take(2) else words.take(2).mapNotNull { it.firstOrNull() }.joinToString("")
    return initials.uppercase()
}
