/*
 * Builds two Compose pieces of a chat screen's chrome: a header bar and a quick check-in action
 * bar. The header lays out a back button, a tappable avatar-and-title block and a Profile/Details
 * button, and hands every tap to a caller lambda. Beneath these it shows caller-supplied extra
 * content in a horizontally scrolling row. The check-in bar keeps its own saved expanded flag and
 * switches between a single scrolling chip row with edge fades and a two-row layout of the same
 * actions. Both layouts draw their chips through one private chip composable, and the bar reports
 * to the caller only through its callbacks.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.ui.theme.Alabaster
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.FamSafeTextStyles
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate

/**
 * Stateless header: the avatar-and-title block and the trailing button both call onRoleClick, so
 * they trigger the same action, while the back button alone calls onBack. When content is left at
 * its empty default, the lower row holds no children.
 */
@Composable
internal fun FullScreenChatHeader(
    title: String,
    avatarUrl: String?,
    isLinked: Boolean,
    subtitle: String,
    isGroup: Boolean,
    onBack: () -> Unit,
    onRoleClick: () -> Unit,
    content: @Composable RowScope.() -> Unit = {}
) {
    // A 1dp Obsidian border at 7% alpha marks the header's edges against the chat content.
    Surface(
        color = Color.White,
        border = BorderStroke(1.dp, Obsidian.copy(alpha = 0.07f))
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The zero content padding and the fixed 48dp size keep a 48dp touch target around
                // an 18dp icon.
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.size(48.dp),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back to chats", modifier = Modifier.size(18.dp))
                }
                // weight(1f) gives this block all the width left after the back button and the
                // trailing button, so a long title shrinks here instead of pushing the button off
                // screen.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onRoleClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ChatAvatar(title, avatarUrl, isLinked, Modifier.size(36.dp))
                    // Takes the width that remains after the 36dp avatar and the 10dp gap, which
                    // lets the title and subtitle ellipsize within it.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // weight(1f) lets the tag or pill keep its natural width while the
                            // title gets the rest and cuts to one line with an ellipsis.
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f),
                                color = Obsidian,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Groups get a fixed "Group" tag, and one-to-one chats get
                            // RelationshipPill, which is passed isLinked.
                            if (isGroup) {
                                FamSafeTag("Group")
                            } else {
                                RelationshipPill(isLinked)
                            }
                        }
                        Text(
                            text = subtitle,
                            color = Slate,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // heightIn(min = 48.dp) keeps the touch height while the width follows the label.
                TextButton(
                    onClick = onRoleClick,
                    modifier = Modifier.heightIn(min = 48.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // The background sits on the Text, not the button, so the rounded pill hugs
                    // the label and the button's own padding stays outside it as extra tap area.
                    Text(
                        text = if (isGroup) "Details" else "Profile",
                        modifier = Modifier
                            .background(Alabaster, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Obsidian,
                        style = FamSafeTextStyles.headerAction
                    )
                }
            }
            // Passing content straight through runs the caller's lambda in this Row's RowScope.
            // horizontalScroll lets items wider than the screen scroll instead of being clipped,
            // and Arrangement.End puts them at the right edge when they fit.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
                content = content
            )
        }
    }
}

/**
 * The enabled flag gates only the chips built here with clickable; the voice chip uses
 * voiceModifier as given, so its press handling and any disabling come from the caller. A null
 * onPickUp removes the Pick up chip from both layouts.
 */
@Composable
internal fun QuickCheckInBar(
    onSafeCheckIn: () -> Unit,
    onHeadingHome: () -> Unit,
    voiceModifier: Modifier,
    isRecording: Boolean,
    enabled: Boolean,
    onPickUp: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Collapsed by default: a scrolling chip row with an expand button.
    // Expanding shows all actions in two rows.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The state is remembered outside the expanded branch, so the same object is handed back to
    // the LazyRow when the bar collapses again.
    val listState = rememberLazyListState()
    val canScrollForward by remember { derivedStateOf { listState.canScrollForward } }
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // frame. This flag decides whether the left fade is drawn.
    val canScrollBackward by remember { derivedStateOf { listState.canScrollBackward } }
    // The surface is 90% opaque white, so content behind the bar shows through faintly.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.White.copy(alpha = 0.9f),
        border = BorderStroke(1.dp, Obsidian.copy(alpha = 0.05f))
    ) {
        // The expanded layout uses two rows: tap actions plus the collapse button on the first,
        // and the voice and Heading home chips on the second.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When enabled is false, clickable ignores taps but the chip is still drawn.
                    CheckInChip("Check in", Color(0xFF168565), Modifier.clickable(enabled = enabled, onClick = onSafeCheckIn))
                    if (onPickUp != null) {
                        CheckInChip("Pick up", Cobalt, Modifier.clickable(enabled = enabled, onClick = onPickUp))
                    }
                    // The weighted Spacer takes all free width and pushes the collapse button to
                    // the row's end.
                    Spacer(Modifier.weight(1f))
                    // The description is set on the button, and the icon's null description keeps
                    // screen readers from announcing it twice.
                    IconButton(
                        onClick = { expanded = false },
                        modifier = Modifier
                            .size(48.dp)
                            .semantics(mergeDescendants = false) { contentDescription = "Collapse quick actions" }
                    ) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp))
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the visible label changes while isRecording is true; the spoken
                    // description stays the same in both states.
                    CheckInChip(
                        if (isRecording) "🎤 Recording… release to send" else "Voice note · Hold",
                        Cobalt,
                        voiceModifier.semantics(mergeDescendants = false) { contentDescription = "Hold to record voice note, release to send" }
                    )
                    CheckInChip("Heading home", Obsidian, Modifier.clickable(enabled = enabled, onClick = onHeadingHome))
                }
            }
        } else {
            // The Box layers the left fade and the expand-button overlay on top of the LazyRow.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The 52dp end padding matches the overlay's 48dp button plus its 4dp end padding,
                // so the last chip can scroll out from under the button instead of stay hidden.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(start = 10.dp, top = 2.dp, end = 52.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Items appear in the same order as in the expanded layout, with Pick up added
                    // only when onPickUp is set.
                    item { CheckInChip("Check in", Color(0xFF168565), Modifier.clickable(enabled = enabled, onClick = onSafeCheckIn)) }
                    if (onPickUp != null) {
                        item { CheckInChip("Pick up", Cobalt, Modifier.clickable(enabled = enabled, onClick = onPickUp)) }
                    }
                    item {
                        CheckInChip(
                            label = if (isRecording) "🎤 Recording… release to send" else "Voice note · Hold",
                            color = Cobalt,
                            modifier = voiceModifier.semantics(mergeDescendants = false) {
                                contentDescription = "Hold to record voice note, release to send"
                            }
                        )
                    }
                    item { CheckInChip("Heading home", Obsidian, Modifier.clickable(enabled = enabled, onClick = onHeadingHome)) }
                }

                // Edge fades
                if (canScrollBackward) {
                    // This 20dp strip is shown only once the row has scrolled away from its start.
                    // It fades from 95% white to transparent to hint that more chips lie to the
                    // left.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .height(48.dp)
                            .width(20.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color.White.copy(alpha = 0.95f), Color.Transparent)
                                )
                            )
                    )
                }

                // Fade behind the expand button
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(48.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = 0.95f),
                                    Color.White
                                )
                            )
                        )
                        .padding(start = 12.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The overlay row is 12 + 48 + 4 = 64dp wide. Its 12dp start padding gives the
                    // gradient room to fade in before the button's opaque area.
                    IconButton(
                        onClick = { expanded = true },
                        modifier = Modifier
                            .size(48.dp)
                            .semantics(mergeDescendants = false) { contentDescription = "Expand all quick actions" }
                    ) {
                        Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

/**
 * The outer Box carries the caller's modifier, so the tap and press area is at least 48dp tall.
 * The visible pill is only the padded Text inside it.
 */
@Composable
private fun CheckInChip(label: String, color: Color, modifier: Modifier) {
    Box(
        modifier = modifier.heightIn(min = 48.dp),
        contentAlignment = Alignment.Center
    ) {
        // Obsidian chips get a 5% background tint and all other colours 10%. For example, a Cobalt
        // label sits on Cobalt at 0.1 alpha, and RoundedCornerShape(50) makes the ends fully
        // round.
        Text(
            text = label,
            modifier = Modifier
                .background(color.copy(alpha = if (color == Obsidian) 0.05f else 0.1f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Preview
@Composable
private fun MessengerChromePreview() {
    MessagingAppTheme { }
}
