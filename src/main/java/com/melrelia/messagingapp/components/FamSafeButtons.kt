package com.melrelia.messagingapp.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.red
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.ui.theme.surface

private val FamSafeButtonShape = RoundedCornerShape(14.dp)
private val FamSafeButtonPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)

/**
 * Filled cobalt button for the main action of a screen. While [loading] (or [isLoading]) is true
 * the button shows a spinner in place of its icon and ignores clicks. [label] replaces [text].
 */
@Composable
fun FamSafePrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    isLoading: Boolean = false,
    contentPadding: PaddingValues = FamSafeButtonPadding,
    label: String? = null,
) {
    val busy = loading || isLoading
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled && !busy,
        shape = FamSafeButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = cobalt,
            contentColor = surface,
            disabledContainerColor = designLine,
            disabledContentColor = slate,
        ),
        contentPadding = contentPadding,
    ) {
        FamSafeButtonLabel(label ?: text, leadingIcon ?: icon, busy)
    }
}

/**
 * Outlined button on a white surface for the alternative action next to a primary one. [title]
 * replaces [text].
 */
@Composable
fun FamSafeSecondaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    contentPadding: PaddingValues = FamSafeButtonPadding,
    title: String? = null,
) {
    val active = enabled && !loading
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = active,
        shape = FamSafeButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = surface,
            contentColor = cobalt,
            disabledContainerColor = alabaster,
            disabledContentColor = slate,
        ),
        border = BorderStroke(1.dp, if (active) cobalt.copy(alpha = 0.35f) else designLine),
        contentPadding = contentPadding,
    ) {
        FamSafeButtonLabel(title ?: text, leadingIcon ?: icon, loading)
    }
}

/**
 * Text-only button for low-emphasis actions such as Cancel or Close. The label colour is the first
 * of [textColor], [contentColor] and [tint] that is set, cobalt otherwise. [labelText] replaces
 * [text].
 */
@Composable
fun FamSafeTertiaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    tint: Color? = null,
    contentColor: Color? = null,
    textColor: Color? = null,
    labelText: String? = null,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = FamSafeButtonShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = textColor ?: contentColor ?: tint ?: cobalt,
            disabledContentColor = slate,
        ),
    ) {
        FamSafeButtonLabel(labelText ?: text, leadingIcon ?: icon, false)
    }
}

/**
 * Filled red button for actions that end, remove or stop something. The spinner for [loading] is
 * drawn only when [showsSpinner] is true; clicks are ignored while loading either way.
 */
@Composable
fun FamSafeDestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    showsSpinner: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled && !loading,
        shape = FamSafeButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = red,
            contentColor = surface,
            disabledContainerColor = designLine,
            disabledContentColor = slate,
        ),
        contentPadding = FamSafeButtonPadding,
    ) {
        FamSafeButtonLabel(text, leadingIcon ?: icon, loading && showsSpinner)
    }
}

/**
 * Default FamSafe action button, drawn as the primary button.
 */
@Composable
fun FamSafeButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    FamSafePrimaryButton(text = text, onClick = onClick, enabled = enabled, leadingIcon = leadingIcon)
}

@Composable
private fun FamSafeButtonLabel(text: String, icon: ImageVector?, loading: Boolean) {
    // The spinner takes the icon's place, so the label does not shift while loading.
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
