/*
 * Header and list-row pieces for settings-style screens: an avatar header, a page heading, a
 * section label, a tappable settings row and a switch row. None of them holds state. The settings
 * row reuses FamSafeIconTile for its icon. The switch row leaves its value to the caller, which
 * must feed each onToggle result back in as isOn, or the switch will not move.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.ui.theme.surface

/**
 * Screen header: a cobalt avatar tile holding [avatarContent], then the title and subtitle.
 */
@Composable
fun FamSafeHeader(
    title: String,
    subtitle: String,
    avatarContent: @Composable BoxScope.() -> Unit,
) {
    // md spacing separates the avatar tile from the text. The text column takes weight(1f), so
    // long text wraps within the remaining width instead of pushing the tile aside.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // avatarContent runs in BoxScope and is measured within the fixed 44dp cobalt square. It
        // is centred unless it aligns itself.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(cobalt, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
            content = avatarContent,
        )
        Column(Modifier.weight(1f)) {
            // Neither line has a length limit, so long titles and subtitles wrap.
            Text(title, color = obsidian, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = slate, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Large page title with a one-line explanation under it.
 */
@Composable
fun FamSafePageHeading(
    title: String,
    subtitle: String,
) {
    // xs spacing keeps the subtitle tight under the title.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.xs),
    ) {
        Text(title, color = obsidian, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = slate, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Group label above a run of settings rows.
 */
@Composable
fun FamSafeSection(title: String) {
    // Only top padding is added, which separates the label from the rows above it. The gap below
    // is left to the caller's layout.
    Text(
        text = title,
        color = slate,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = FamSafeSpacing.sm),
    )
}

/**
 * Tappable settings entry: an [accent]-tinted icon tile, title, detail line and a chevron.
 */
@Composable
fun FamSafeSettingsRow(
    title: String,
    detail: String,
    icon: ImageVector,
    accent: Color = cobalt,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole card one click target, and the ripple follows the
    // rounded shape.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surface,
        contentColor = obsidian,
        border = BorderStroke(1.dp, designLine),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = FamSafeSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One accent tints the tile: a 12% alpha fill behind a full-strength icon.
            FamSafeIconTile(icon, containerColor = accent.copy(alpha = 0.12f), contentColor = accent)
            // Title and detail sit 2dp apart. Only the detail is capped, at two lines with an
            // ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = obsidian, style = MaterialTheme.typography.titleSmall)
                Text(
                    detail,
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The auto-mirrored chevron flips in right-to-left layouts, so it keeps pointing
            // toward the end edge.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = slate)
        }
    }
}

/**
 * Full-width switch row with a hairline under it. The whole row toggles; [isOn] is the state
 * shown, so the caller must update it from [onToggle].
 */
@Composable
fun FamSafeHairlineRow(
    text: String,
    isOn: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // toggleable on the whole row with Role.Switch forms one accessible control. A tap
        // anywhere calls onToggle(!isOn).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(value = isOn, role = Role.Switch, onValueChange = onToggle)
                .padding(vertical = FamSafeSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, color = obsidian, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // onCheckedChange = null makes the Switch display-only. Taps reach the row's
            // toggleable, so there is a single toggle path.
            Switch(
                checked = isOn,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(checkedTrackColor = cobalt, checkedThumbColor = surface),
            )
        }
        // The divider sits below the row, outside the toggleable area.
        HorizontalDivider(color = designLine)
    }
}
