/*
 * Builds Compose pieces for the safety screens. IdentityTile draws an 84 dp gradient avatar. It
 * shows initials or a fallback icon, and an optional remote image is layered over either.
 * RequestFeedback turns a RequestPresentation stage into a tinted card with an announced heading.
 * SosAlertContent passes its nullable callbacks through to sosAlertContentBody inside SafetyPage.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.greenFaint
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

@Composable
internal fun IdentityTile(
    text: String,
    icon: ImageVector = Icons.Outlined.Person,
    imageUrl: String? = null,
) {
    Box(
        modifier = Modifier
            .size(84.dp)
            .background(
                Brush.linearGradient(listOf(Color(0xFF88A6F9), cobalt)),
                RoundedCornerShape(28.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A blank name selects the icon instead. Initials are only taken from text with visible
        // characters.
        if (text.isNotBlank()) {
            // Initials: first two characters of a single word, otherwise first letters of the first two words
            val words =
                text
                    .trim()
                    .split(Regex("\\s+"))
                    .filter { it.firstOrNull()?.isLetterOrDigit() == true }
            // Words that start with punctuation are dropped first. So "Ada Lovelace" gives "AL"
            // and "  maria " gives "MA". A name like "!! ??" leaves no words, which yields an
            // empty label rather than the icon.
            val initials =
                if (words.size == 1) {
                    words.first().take(2)
                } else {
                    words.take(2).mapNotNull { it.firstOrNull() }.joinToString("")
                }
            Text(
                initials.uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
        } else {
            // The icon is tinted cobalt, the same colour that ends the background gradient.
            Icon(icon, contentDescription = null, modifier = Modifier.size(38.dp), tint = cobalt)
        }
        // The image is composed after the initials or icon in the same Box, so it stacks above
        // them. It is clipped to the same 28 dp corners as the gradient so the tile shape stays
        // consistent.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(28.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Short confirmation for a guardian request. */
@Composable
fun RequestFeedback(
    stage: RequestPresentation,
    detail: String?,
) {
    // The None stage renders nothing at all, not even an empty card.
    if (stage == RequestPresentation.None) return
    val approved = stage == RequestPresentation.Approved
    // Only Approved gets the green container. Every other stage, including Denied and Error, uses
    // the blue one.
    val containerColor = if (approved) greenFaint else blueFaint

    FamSafeCard(containerColor = containerColor) {
        // Any stage not listed here falls back to the generic guardian prompt.
        val heading =
            when (stage) {
                RequestPresentation.Sending -> "Sending request…"
                RequestPresentation.Pending -> "Waiting for your guardian"
                RequestPresentation.Approved -> "Access approved"
                RequestPresentation.Denied -> "Request not approved"
                RequestPresentation.Error -> "Request could not be confirmed"
                else -> "Contact your guardian"
            }
        // A polite live region lets accessibility services announce the heading each time the
        // stage changes.
        Text(
            text = heading,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = if (approved) Color(0xFF137759) else obsidian,
            fontWeight = FontWeight.Bold,
        )
        // A null detail shows the heading alone.
        if (detail != null) {
            Text(detail, color = slate, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun SosAlertContent(
    presentation: SosPresentation,
    onAcknowledge: (() -> Unit)?,
    onRespond: (() -> Unit)?,
    onOpenChat: (() -> Unit)?,
    onCall: (() -> Unit)?,
    onNavigate: (() -> Unit)? = null,
    onGrantAlarmAccess: (() -> Unit)? = null,
    feedbackText: String? = null,
    onHelp: (() -> Unit)? = null,
    onResolve: (() -> Unit)? = null,
) {
    SafetyPage {
        // The arguments are positional and in a different order from this function's parameters.
        // Any change to sosAlertContentBody's signature must keep this call aligned, or callbacks
        // can silently swap.
        sosAlertContentBody(presentation, onRespond, onHelp, onAcknowledge, feedbackText, onResolve, onGrantAlarmAccess, onCall, onOpenChat, onNavigate)
    }
}
