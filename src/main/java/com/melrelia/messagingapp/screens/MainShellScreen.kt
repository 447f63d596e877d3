/*
 * Builds the app's main navigation shell in Compose: a header bar on top, a bottom dock of tabs,
 * and a body chosen by the selected destination. MainShellScreen picks the persona, working it out
 * from a role string when one is given, and derives the dock badge from the optional
 * ControlsViewModel. It then passes these to MainShellHeader and MainShellDock inside a Scaffold.
 * The shell does not store the current destination: the header and dock only call
 * onDestinationSelected, and the caller must pass the new value back as selectedDestination.
 * Controls, Safety and Chats show built-in screens, while other destinations, or every destination
 * when useBuiltInLayout is false, show the caller's content lambda with the Scaffold padding.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrelia.messagingapp.components.FamSafeLightSystemBars
import com.melrelia.messagingapp.ui.theme.FamSafeTextStyles
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.lime
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

/**
 * Maps auth role string ("super_admin", "guardian", "parent", "admin") to ShellPersona.Parent;
 * any other role maps to ShellPersona.Child.
 */
fun shellPersonaForRole(role: String): ShellPersona =
    when (role.lowercase()) {
        "super_admin", "guardian", "parent", "admin" -> ShellPersona.Parent
        else -> ShellPersona.Child
    }

// ── Public entry point ────────────────────────────────────────────────────────

@Composable
fun MainShellScreen(
    persona: ShellPersona,
    initials: String,
    subtitle: String,
    selectedDestination: ShellDestination,
    onDestinationSelected: (ShellDestination) -> Unit,
    onProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeCount: Int? = null,
    compactHeader: Boolean = false,
    useBuiltInLayout: Boolean = true,
    onHeaderAction: (() -> Unit)? = null,
    roleName: String? = null,               // Auth role string — overrides `persona` when non-null
    showHeader: Boolean = true,             // Renders the header bar above content
    childId: String? = null,               // For ControlsScreen: the selected family member ID
    members: List<ControlsMember> = emptyList(),
    onChildSelected: (String) -> Unit = {},
    viewModel: ControlsViewModel? = null,  // Source of app rules and the active child
    openChatId: String? = null,            // A chat or group a notification asked the Chats tab to open
    openGroupId: String? = null,
    onChatOpened: () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    FamSafeLightSystemBars()

    val configuration = LocalConfiguration.current
    val screenHeightDp = configuration.screenHeightDp

    // roleName wins over persona whenever it is non-null. For example, roleName "Guardian"
    // lowercases to "guardian" and yields Parent even if persona is Child. A null roleName falls
    // back to the persona argument.
    val resolvedPersona = roleName?.let { shellPersonaForRole(it) } ?: persona

    // Without a view model, apps is an empty list and activeChildId is null. collectAsState keeps
    // these values current, so a change in either flow recomposes the shell and recomputes the
    // badge.
    val viewModelApps = viewModel?.apps?.collectAsState()?.value ?: emptyList()
    val viewModelActiveChildId = viewModel?.activeChildId?.collectAsState()?.value

    // Blocked-app count only applies when the view model's rules belong to the shown child
    val resolvedBadge = badgeCount ?: if (viewModelActiveChildId == childId) {
        // An explicit badgeCount, even 0, skips this check entirely. With badgeCount null,
        // activeChildId "c1", childId "c1" and three apps marked is_blocked, the badge is 3. When
        // both ids are null they compare equal, so the count is still taken, and with no view
        // model it counts an empty list and gives 0.
        viewModelApps.count { it.is_blocked }
    } else {
        // A mismatch shows 0 rather than a blocked count that belongs to a different child.
        0
    }

    // The padding the body receives covers the header and dock heights as well as the safe-drawing
    // insets. Built-in screens and the caller's content therefore start below the header and end
    // above the dock.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (useBuiltInLayout) {
                // Only the top inset is applied here, because the dock handles the horizontal and
                // bottom insets itself. When useBuiltInLayout is false, both bars are empty.
                Column(modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))) {
                    if (showHeader) {
                        // The lambda is remembered and keyed on onDestinationSelected, so the
                        // header gets the same instance across recompositions until the callback
                        // changes. Tapping it has the same effect as selecting the Safety tab in
                        // the dock.
                        val onSafetyClick = androidx.compose.runtime.remember(onDestinationSelected) {
                            { onDestinationSelected(ShellDestination.Safety) }
                        }
                        MainShellHeader(
                            persona = resolvedPersona,
                            initials = initials,
                            subtitle = subtitle,
                            compact = compactHeader,
                            destination = selectedDestination,
                            onProfileClick = onProfileClick,
                            onSafetyClick = onSafetyClick,
                            onHeaderAction = onHeaderAction,
                        )
                    }
                }
            }
        },
        bottomBar = {
            if (useBuiltInLayout) {
                MainShellDock(
                    persona = resolvedPersona,
                    destination = selectedDestination,
                    badgeCount = resolvedBadge,
                    onDestinationSelected = onDestinationSelected,
                    modifier = Modifier.windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    ),
                )
            }
        },
        containerColor = alabaster,
        contentColor = obsidian,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding: PaddingValues ->
        when {
            // This branch is checked first, so with useBuiltInLayout false even Controls, Safety
            // and Chats show the caller's content instead of the built-in screens.
            !useBuiltInLayout -> content(padding)
            // Each built-in screen applies the Scaffold padding and then consumes those insets, so
            // inset-aware layouts inside it do not pad for the same system bars a second time.
            selectedDestination == ShellDestination.Controls ->
                ControlsScreen(
                    role = resolvedPersona,
                    selectedId = childId,
                    viewModel = viewModel,
                    members = members,
                    onChildSelected = onChildSelected,
                    modifier = Modifier
                        .padding(padding)
                        .consumeWindowInsets(padding),
                )
            selectedDestination == ShellDestination.Safety ->
                SafetyHubScreen(
                    modifier = Modifier
                        .padding(padding)
                        .consumeWindowInsets(padding),
                )
            // openChatId and openGroupId are forwarded unchanged, and the shell never clears them
            // itself. Any reset has to come through onChatOpened, which is handed to
            // ChatsTabScreen.
            selectedDestination == ShellDestination.Chats ->
                ChatsTabScreen(
                    controlsViewModel = viewModel,
                    modifier = Modifier
                        .padding(padding)
                        .consumeWindowInsets(padding),
                    openChatId = openChatId,
                    openGroupId = openGroupId,
                    onChatOpened = onChatOpened,
                )
            else -> content(padding)
        }
    }
}

// ── Header ────────────────────────────────────────────────────────────────────

@Composable
private fun MainShellHeader(
    persona: ShellPersona,
    initials: String,
    subtitle: String,
    compact: Boolean,
    destination: ShellDestination,
    onProfileClick: () -> Unit,
    onSafetyClick: () -> Unit,
    onHeaderAction: (() -> Unit)?,
) {
    val configuration = LocalConfiguration.current
    val screenHeightDp = configuration.screenHeightDp
    val screenWidthDp = configuration.screenWidthDp
    // The cutoff is strict. At 340dp wide the header uses a 28dp logo box, 18dp logo icon, 36dp
    // action slots, 10dp side padding and 4dp gaps. At exactly 360dp it uses the wider values of
    // 32, 22, 40, 16 and 8.
    val isNarrow = screenWidthDp < 360

    // Responsive header icon sizes for narrow screens
    val iconContainerSize = if (isNarrow) 28.dp else 32.dp
    val iconSize = if (isNarrow) 18.dp else 22.dp
    val actionSize = if (isNarrow) 36.dp else 40.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(
                horizontal = if (isNarrow) 10.dp else 16.dp,
                vertical = 2.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(if (isNarrow) 4.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo badge is decorative, so its icon has no content description and it has no click
        // handler.
        Box(
            modifier = Modifier
                .size(iconContainerSize)
                .background(obsidian, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = lime
            )
        }
        // weight(1f) gives the title all width left after the fixed-size items. A long title
        // therefore ellipsizes on one line instead of pushing the action buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            // This when has no else branch, so every ShellDestination entry must be listed. Only
            // the Controls title depends on persona: "Family controls" for Parent, "My activity"
            // for Child.
            val title = when (destination) {
                ShellDestination.Controls -> if (persona == ShellPersona.Parent) "Family controls" else "My activity"
                ShellDestination.Safety -> "Safety hub"
                ShellDestination.Chats -> "Messages"
                ShellDestination.Radar -> "Your circle"
                ShellDestination.Settings -> "Settings"
            }
            val titleSize = if (isNarrow) 16.sp else 18.sp
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = titleSize,
                    letterSpacing = (-0.4).sp
                ),
                color = obsidian,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The reminder always receives batteryOptimizationMissing = true here and occupies one
        // action-sized slot beside the Safety button.
        PermissionReminder(
            batteryOptimizationMissing = true,
            modifier = Modifier.size(actionSize),
        )
        // This button routes through onSafetyClick, so it changes the destination only if the
        // caller feeds the new value back into selectedDestination.
        IconButton(
            onClick = onSafetyClick,
            modifier = Modifier.size(actionSize),
        ) {
            Icon(
                Icons.Outlined.HealthAndSafety,
                contentDescription = "Open safety hub",
                tint = coral,
                modifier = Modifier.size(if (isNarrow) 20.dp else 24.dp),
            )
        }
        // Clipping before clickable keeps the press ripple inside the rounded 12dp corners. The
        // label and Role.Button let accessibility services announce this box as a profile button.
        Box(
            modifier = Modifier
                .size(actionSize)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = "Open profile and settings",
                    role = Role.Button,
                    onClick = onProfileClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are cut to two characters and uppercased: "chris" becomes "CH" and "a"
            // becomes "A". An empty string leaves an empty label, but the surrounding box stays
            // clickable at actionSize.
            Text(
                modifier = Modifier
                    .background(blueFaint, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                    .padding(if (isNarrow) 6.dp else 8.dp),
                text = initials.take(2).uppercase(),
                color = cobalt,
                style = if (isNarrow) FamSafeTextStyles.avatar.copy(fontSize = 11.sp) else FamSafeTextStyles.avatar
            )
        }
    }
}

/**
 * Shows "FAMILY" with a 0.1 alpha tint of color when isFamily is true, and otherwise "MY CIRCLE"
 * with a stronger 0.15 tint. The label is kept to one line.
 */
@Composable
private fun PersonaBadge(isFamily: Boolean, color: Color) {
    Text(
        text = if (isFamily) "FAMILY" else "MY CIRCLE",
        style = FamSafeTextStyles.personaBadge,
        color = color,
        modifier = Modifier
            .background(
                color.copy(alpha = if (isFamily) 0.1f else 0.15f),
                androidx.compose.foundation.shape.RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

// ── Dock ──────────────────────────────────────────────────────────────────────

@Composable
private fun MainShellDock(
    persona: ShellPersona,
    destination: ShellDestination,
    badgeCount: Int,
    onDestinationSelected: (ShellDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val screenHeightDp = LocalConfiguration.current.screenHeightDp

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        border = BorderStroke(1.dp, designLine),
    ) {
        // selectableGroup together with each item's Role.Tab selectable lets accessibility
        // services read the dock as one tab list with a single selected tab.
        Row(
            modifier = Modifier
                .selectableGroup()
                .padding(horizontal = 2.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width tab is drawn for each ShellDestination entry, in declaration order.
            // A new entry also needs branches in the icon when below and in the header title when,
            // because neither has an else.
            ShellDestination.entries.forEach { item ->
                val selected = item == destination
                // Safety is always drawn in coral and every other tab in cobalt; this color is
                // used only when the tab is selected, except for Safety.
                val activeColor = if (item == ShellDestination.Safety) coral else cobalt

                // Each tab's relay is remembered and keyed on both the callback and its item, so
                // tabs keep stable click lambdas and each one reports its own destination.
                val onClickRelay = androidx.compose.runtime.remember(onDestinationSelected, item) {
                    { onDestinationSelected(item) }
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(13.dp))
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = onClickRelay,
                        )
                        .heightIn(min = 48.dp) // minimum touch target height
                        .padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 42 by 26dp pill behind the icon is tinted at 0.1 alpha when the tab is
                    // selected. Safety's pill and icon stay tinted even when unselected, so Safety
                    // always stands out in the dock.
                    Box(
                        modifier = Modifier
                            .size(width = 42.dp, height = 26.dp)
                            .background(
                                color = if (selected || item == ShellDestination.Safety) {
                                    activeColor.copy(alpha = 0.1f)
                                } else {
                                    Color.Transparent
                                },
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(13.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        val icon = when (item) {
                            ShellDestination.Controls -> Icons.Outlined.Tune
                            ShellDestination.Safety -> Icons.Outlined.HealthAndSafety
                            ShellDestination.Chats -> Icons.Outlined.ChatBubbleOutline
                            ShellDestination.Radar -> Icons.Outlined.Map
                            ShellDestination.Settings -> Icons.Outlined.Settings
                        }
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = if (selected || item == ShellDestination.Safety) {
                                activeColor
                            } else {
                                slate
                            },
                        )
                    }

                    Text(
                        text = item.label,
                        maxLines = 1,
                        style = FamSafeTextStyles.dockLabel,
                        color = when {
                            // A selected Safety label uses a fixed darker red instead of coral,
                            // while its icon keeps coral. Unselected labels, including Safety's,
                            // fall back to slate.
                            selected && item == ShellDestination.Safety -> Color(0xFFB84240)
                            selected -> activeColor
                            else -> slate
                        },
                    )
                }
            }
        }
    }
}

// ── Previews ─────────────────────────────────────────────────────────────────

@Preview(showBackground = true)
@Composable
private fun ParentShellPreview() {
    MessagingAppTheme {
    }
}

@Preview(showBackground = true)
@Composable
private fun ChildShellPreview() {
    MessagingAppTheme {
    }
}

/**
 * The destination is held in saveable state and updated through onDestinationSelected, so tapping
 * dock tabs in interactive preview switches screens. No view model or ids are passed, so both ids
 * are null and the badge resolves to 0.
 */
@Preview(showBackground = true)
@Composable
private fun ControlsNavigationPreview() {
    var destination by rememberSaveable { mutableStateOf(ShellDestination.Controls) }
    MessagingAppTheme {
        MainShellScreen(
            persona = ShellPersona.Parent,
            initials = "CH",
            subtitle = "Parent View • Full Controls",
            selectedDestination = destination,
            onDestinationSelected = { destination = it },
            onProfileClick = {},
            content = { },
        )
    }
}

/**
 * Starts a Child persona on Safety, which renders SafetyHubScreen as the body. The header's Safety
 * button would select the tab that is already selected.
 */
@Preview(showBackground = true)
@Composable
private fun SafetyNavigationPreview() {
    var destination by rememberSaveable { mutableStateOf(ShellDestination.Safety) }
    MessagingAppTheme {
        MainShellScreen(
            persona = ShellPersona.Child,
            initials = "RU",
            subtitle = "Child Mode",
            selectedDestination = destination,
            onDestinationSelected = { destination = it },
            onProfileClick = {},
            content = { },
        )
    }
}
