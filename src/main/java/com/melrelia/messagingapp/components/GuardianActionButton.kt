/*
 * Provides two stateless icon buttons: a square toggle with white and obsidian colours when idle
 * and blueFaint and cobalt when checked, and an arrow button whose vector is picked from
 * [NavigationDirection]. The toggle never keeps its own checked state, so each tap must be
 * answered by the caller passing a new active value.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian

/** Which way a [HorizontalNavigationButton] points. */
enum class NavigationDirection { Down }

/**
 * Square icon toggle for a call or guardian action. [active] highlights it in cobalt; the click
 * only reports, so the caller flips [active] itself. [compact] draws it smaller.
 */
@Composable
fun GuardianActionButton(
    description: String,
    enabled: Boolean,
    active: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    // The toggle's new checked value is dropped and onClick gets no argument, so the highlight
    // only changes when the caller recomposes with a different active. Compact mode shrinks the
    // size from 52 to 40 dp and the corner radius from 17 to 13 dp, keeping the rounding about a
    // third of the side.
    FilledIconToggleButton(
        checked = active,
        onCheckedChange = { onClick() },
        modifier = modifier.size(if (compact) 40.dp else 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(if (compact) 13.dp else 17.dp),
        colors = IconButtonDefaults.filledIconToggleButtonColors(
            containerColor = Color.White,
            contentColor = obsidian,
            checkedContainerColor = blueFaint,
            checkedContentColor = cobalt,
        ),
    ) {
        // The description is the button's only label, so screen readers announce it in place of
        // visible text.
        Icon(icon, contentDescription = description)
    }
}

/** Icon button with an arrow pointing in [direction]. */
@Composable
fun HorizontalNavigationButton(
    onClick: () -> Unit,
    direction: NavigationDirection,
    contentDescription: String,
) {
    // The when is exhaustive over the enum, so adding a direction without a matching icon fails to
    // compile.
    val icon = when (direction) {
        NavigationDirection.Down -> Icons.Outlined.KeyboardArrowDown
    }
    IconButton(onClick = onClick) {
        // The icon is tinted obsidian explicitly rather than taking the button's content colour.
        Icon(icon, contentDescription = contentDescription, tint = obsidian)
    }
}
