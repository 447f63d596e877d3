/*
 * Shows one group's members, per-member admin menus, a list of contacts that can be added, and
 * leave and delete buttons, all driven by a GroupDetailsViewModel created for this group. Each
 * recomposition reads a snapshot of the model's state and derives from it whether the current user
 * is an admin and which contacts are not yet members. Two screen-local holders coordinate the
 * popups: the id of the member whose dropdown is open, and the member waiting for removal
 * confirmation. The group is loaded on entry, and when the state reports that the user has exited,
 * onExited runs.
 */
package com.melrelia.messagingapp.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.GroupMemberDto
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.viewmodels.GroupDetailsViewModel

/**
 * Members and administration of one group. Admins can promote, remove and add members and delete
 * the group; anyone can leave. [onExited] runs once the user is no longer in the group.
 */
@Composable
fun GroupDetailsScreen(
    group: GroupDto,
    currentUserId: String,
    cleanToken: String,
    apiService: AuthApiService,
    onBack: () -> Unit,
    onExited: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key includes the group id, so each group gets its own model under the same owner, and
    // returning to a group reuses its model. The factory supplies the service, token, group id and
    // current user id.
    val model: GroupDetailsViewModel = viewModel(
        key = "group-details:${group.id}",
        factory = GroupDetailsViewModel.Factory(apiService, cleanToken, group.id, currentUserId),
    )
    // The State object itself is kept, not just its value, because it is handed to ItemContent
    // below, which can then read later values.
    val stateDelegate = model.state.collectAsState()
    val state = stateDelegate.value
    // Holds the id of the member whose dropdown is open, or null when no menu is open. Each menu
    // compares against this one id, so at most one menu is expanded at a time.
    val menuMember = remember { mutableStateOf<String?>(null) }
    // Holds the member waiting for confirmation. While it is non-null, the removal dialog at the
    // end of the screen is shown.
    val memberToRemove = remember { mutableStateOf<GroupMemberDto?>(null) }
    // Admin status comes from the loaded member list, with the role compared case-insensitively,
    // so "ADMIN" also counts. Before the members load, the list is empty, isAdmin is false, and
    // every admin control stays hidden.
    val isAdmin = state.members.any { it.id == currentUserId && it.role.equals("admin", true) }

    // This is keyed on the group id, so it loads once per group and not on each recomposition.
    LaunchedEffect(group.id) { model.load() }
    // This is keyed on the flag, so it runs again when the flag flips. The first run, with false,
    // does nothing.
    LaunchedEffect(state.exited) { if (state.exited) onExited() }
    BackHandler(onBack = onBack)

    // Contacts already in the group are dropped by id. For example, contacts A, B and C with
    // member B leave A and C.
    val addable = state.contacts.filter { contact -> state.members.none { it.id == contact.id } }
    // This is rebuilt each recomposition around the current addable list, which is the same list
    // the add section indexes into below.
    val itemContent = ItemContent(addable, model, stateDelegate)

    Column(modifier = modifier.fillMaxSize().background(alabaster)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←", color = obsidian) }
            Column(modifier = Modifier.weight(1f)) {
                Text(group.name, color = obsidian, style = MaterialTheme.typography.titleMedium)
                // The count is taken from the loaded list, so it reads "0 members" until loading
                // finishes.
                Text("${state.members.size} members", color = slate, style = MaterialTheme.typography.labelMedium)
            }
            // The spinner shows while either the initial load or a member action is in progress.
            if (state.busy || state.loading) CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
        state.error?.let {
            Text(it, color = coral, modifier = Modifier.padding(12.dp).testTag("group-details-error"))
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Text("Members", color = slate, modifier = Modifier.padding(start = 16.dp, top = 12.dp)) }
            // Rows are keyed by member id so they keep their identity when the list changes.
            // Member ids must be unique, because LazyColumn rejects duplicate keys.
            items(count = state.members.size, key = { "member:${state.members[it].id}" }) { index ->
                val member = state.members[index]
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, obsidian.copy(alpha = 0.07f)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).testTag("group-member-${member.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ChatAvatar(member.username, null, false, Modifier.size(36.dp))
                        Text(
                            if (member.id == currentUserId) "${member.username} (you)" else member.username,
                            modifier = Modifier.weight(1f),
                            color = obsidian,
                            fontWeight = FontWeight.Medium,
                        )
                        // The tag appears on every admin row, including the current user's own
                        // row.
                        if (member.role.equals("admin", true)) FamSafeTag("Admin")
                        // The menu appears only when the viewer is an admin, the row is not the
                        // viewer, and the row is not an admin. Admins therefore cannot act on
                        // other admins from this list.
                        if (isAdmin && member.id != currentUserId && !member.role.equals("admin", true)) {
                            Box {
                                TextButton(
                                    onClick = { menuMember.value = member.id },
                                    modifier = Modifier.testTag("group-member-menu-${member.id}"),
                                ) { Text("⋮") }
                                // This menu is expanded only while the open-menu holder contains
                                // this row's member id.
                                DropdownMenu(
                                    expanded = menuMember.value == member.id,
                                    onDismissRequest = DismissMenuAction(menuMember),
                                ) {
                                    // The content receives both holders along with the model and
                                    // the member. The removal dialog opens only through the
                                    // memberToRemove holder passed here.
                                    with(DropdownMenuContent(menuMember, model, member, memberToRemove)) { Content() }
                                }
                            }
                        }
                    }
                }
            }
            // The add section appears only for admins, and only when at least one contact is not
            // yet a member.
            if (isAdmin && addable.isNotEmpty()) {
                item { Text("Add members", color = slate, modifier = Modifier.padding(start = 16.dp, top = 12.dp)) }
                // The "contact:" prefix keeps these keys distinct from the "member:" keys in the
                // same LazyColumn, even when an id appears in both lists.
                items(count = addable.size, key = { "contact:${addable[it].id}" }) { index ->
                    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                        // The index refers to the addable list that ItemContent was built with
                        // above.
                        with(itemContent) { Content(index) }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Any member can leave. The button is disabled while loading or while another action
            // is running, so repeated taps cannot queue more requests.
            TextButton(
                onClick = { model.leaveGroup() },
                enabled = !state.busy && !state.loading,
                modifier = Modifier.weight(1f).testTag("group-leave"),
            ) { Text("Leave group", color = coral) }
            // Only admins see the delete button, since isAdmin is derived from the loaded members.
            if (isAdmin) {
                TextButton(
                    onClick = { model.deleteGroup() },
                    enabled = !state.busy && !state.loading,
                    modifier = Modifier.weight(1f).testTag("group-delete"),
                ) { Text("Delete group", color = coral) }
            }
        }
    }

    // On confirm, removal is requested with the member's id and the holder is cleared. Dismissing
    // or cancelling only clears the holder, which closes the dialog.
    memberToRemove.value?.let { member ->
        AlertDialog(
            onDismissRequest = { memberToRemove.value = null },
            title = { Text("Remove ${member.username}?") },
            text = { Text("They will no longer see or send messages in ${group.name}.") },
            confirmButton = {
                TextButton(onClick = {
                    model.removeMember(member.id)
                    memberToRemove.value = null
                }) { Text("Remove", color = coral) }
            },
            dismissButton = { TextButton(onClick = { memberToRemove.value = null }) { Text("Cancel") } },
        )
    }
}
