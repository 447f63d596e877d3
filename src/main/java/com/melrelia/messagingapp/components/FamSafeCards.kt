/*
 * Card-style building blocks: a bordered base card, a note with an accent stripe, an inline status
 * banner, a tinted pill tag, an icon tile and a collapsible card. FamSafeNoticeCard and
 * FamSafeDisclosure draw inside FamSafeCard, so its padding and spacing parameters shape both of
 * them. The disclosure's open flag is the only state kept here. Several parameters have aliases
 * that resolve through elvis chains, so when a caller passes more than one alias, the first in the
 * chain wins.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.charcoal
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.greenFaint
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.red
import com.melrelia.messagingapp.ui.theme.redFaint
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.ui.theme.surface

/**
 * White rounded card with a hairline border; [content] is laid out in a column.
 *
 * The background is the first of [containerColor], [backgroundColor], [background], [color] and
 * [accent] that is set. [padding] (or [contentPadding]) applies on every side unless
 * [horizontalPadding] or [verticalPadding] override one axis. [spacing], [verticalSpacing] and
 * [spaceBy] all set the gap between children.
 */
@Composable
fun FamSafeCard(
    modifier: Modifier = Modifier,
    containerColor: Color? = null,
    backgroundColor: Color? = null,
    background: Color? = null,
    color: Color? = null,
    accent: Color? = null,
    borderColor: Color = designLine,
    cornerRadius: Dp = 16.dp,
    padding: Dp = FamSafeSpacing.lg,
    contentPadding: Dp? = null,
    horizontalPadding: Dp? = null,
    verticalPadding: Dp? = null,
    spacing: Dp = FamSafeSpacing.sm,
    verticalSpacing: Dp? = null,
    spaceBy: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // contentPadding beats padding, and the result is only the default for each axis. For example,
    // horizontalPadding = 4.dp with padding = 16.dp gives 4dp left and right and 16dp top and
    // bottom.
    val inner = contentPadding ?: padding
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        color = containerColor ?: backgroundColor ?: background ?: color ?: accent ?: surface,
        contentColor = obsidian,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // Children run in the caller's ColumnScope, so content can use weight or align. The gap
        // comes from verticalSpacing, then spaceBy, then spacing.
        Column(
            modifier = Modifier.padding(
                horizontal = horizontalPadding ?: inner,
                vertical = verticalPadding ?: inner,
            ),
            verticalArrangement = Arrangement.spacedBy(verticalSpacing ?: spaceBy ?: spacing),
            content = content,
        )
    }
}

/**
 * Dismissable note with an [accent] stripe on its leading edge. Without [onDismiss] no close
 * button is shown.
 */
@Composable
fun FamSafeNoticeCard(
    note: String,
    accent: Color,
    onDismiss: (() -> Unit)? = null,
) {
    FamSafeCard(padding = FamSafeSpacing.md) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The stripe is a fixed 4 by 36 dp bar, centred in the row. A note that wraps taller
            // than 36dp does not stretch it.
            Box(
                Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .background(accent, RoundedCornerShape(2.dp))
            )
            // weight(1f) gives the text all the width left after the stripe and the optional
            // button, which pushes the close button to the far edge. The horizontal padding forms
            // the gap on both sides.
            Text(
                text = note,
                color = obsidian,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = FamSafeSpacing.md),
            )
            // A null onDismiss removes the button entirely rather than disabling it.
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = "Dismiss", tint = slate)
                }
            }
        }
    }
}

/**
 * Inline status message. [error] or [isError] draws it as an error; otherwise [ok] picks a
 * success (true) or warning (false) tone, and null leaves it neutral. [onRetry] adds a Retry
 * action.
 */
@Composable
fun FamSafeStatus(
    message: String,
    error: Boolean = false,
    onRetry: (() -> Unit)? = null,
    isError: Boolean = false,
    ok: Boolean? = null,
) {
    // Branches are checked in order, so either error flag beats ok. For example, isError = true
    // with ok = true still gives the red error look. container is the fill and content is the tone
    // colour.
    val (container, content, icon) = when {
        error || isError -> Triple(redFaint, red, Icons.Outlined.ErrorOutline)
        ok == true -> Triple(greenFaint, Color(0xFF137759), Icons.Outlined.CheckCircle)
        ok == false -> Triple(Color(0xFFFFF5E4), Color(0xFF8A5A12), Icons.Outlined.Info)
        else -> Triple(blueFaint, charcoal, Icons.Outlined.Info)
    }
    // contentColor sets LocalContentColor, which the Icon and message Text pick up because neither
    // sets its own colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = container,
        contentColor = content,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = FamSafeSpacing.md, vertical = FamSafeSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            // weight(1f) keeps Retry pinned at the end. The message has no line limit, so long
            // messages wrap.
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            // Retry appears only when a handler is given. Its label sets the tone colour
            // explicitly because TextButton supplies its own content colour.
            if (onRetry != null) {
                TextButton(onClick = onRetry) {
                    Text("Retry", color = content, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Small pill label tinted with [color]. The text is [color] darkened towards obsidian so it stays
 * readable on the pale tint.
 */
@Composable
fun FamSafeTag(
    text: String,
    color: Color = cobalt,
) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully round at any size. The fill is
    // color at 12% alpha.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.12f),
    ) {
        // lerp at 0.3f moves the text colour 30% of the way from color towards obsidian. maxLines
        // = 1 with the default overflow clips long labels.
        Text(
            text = text,
            color = lerp(color, obsidian, 0.3f),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = FamSafeSpacing.sm, vertical = 3.dp),
        )
    }
}

/**
 * Rounded square holding one icon, used at the start of card rows.
 */
@Composable
fun FamSafeIconTile(
    icon: ImageVector,
    containerColor: Color = blueFaint,
    contentColor: Color = cobalt,
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(containerColor, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // With a null contentDescription the tile is decorative to accessibility services, so the
        // surrounding row must carry the meaning.
        Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(22.dp))
    }
}

/**
 * Card whose header row opens and closes [content]. The line under the title is [subtitle], or
 * [description] when no subtitle is given. It starts closed; the open state survives recreation.
 */
@Composable
fun FamSafeDisclosure(
    title: String,
    subtitle: String? = null,
    description: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keys the flag by this call's position in composition, so each disclosure
    // opens and closes on its own.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // A non-null subtitle wins even when blank. The blank check happens after this choice, so a
    // blank subtitle hides the line instead of falling back to description.
    val detail = subtitle ?: description
    // Zero padding and spacing let the header's click area reach the card's edges. The header row
    // and the open body add their own padding instead.
    FamSafeCard(padding = 0.dp, spacing = 0.dp) {
        // clickable comes before padding, so the whole row, padding included, reacts to taps.
        // onClickLabel announces the action the next tap will perform.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(
                    onClickLabel = if (expanded) "Collapse" else "Expand",
                    role = Role.Button,
                ) { expanded = !expanded }
                .padding(horizontal = FamSafeSpacing.lg, vertical = FamSafeSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = obsidian, style = MaterialTheme.typography.titleSmall)
                if (!detail.isNullOrBlank()) {
                    Text(detail, color = slate, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The chevron is decorative; the clickable's label and Button role carry the state to
            // screen readers.
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                tint = slate,
            )
        }
        // Content is composed only while open, so any remember-held state inside it is lost each
        // time the card closes.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = FamSafeSpacing.lg, end = FamSafeSpacing.lg, bottom = FamSafeSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
                content = content,
            )
        }
    }
}
