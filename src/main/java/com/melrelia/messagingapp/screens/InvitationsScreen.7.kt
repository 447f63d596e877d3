/*
 * Builds the per-contact action area of the invitations screen from the flags on one
 * RelationshipContact, choosing which groups of buttons to show. The groups cover removing a
 * family link or reporting it as unsafe, leaving an adult family connection, and friend tools for
 * location sharing, child invitations and removal. Each button hands its work to a top-level
 * action function, always passing the same caller-owned state holders. actionBusy is the only
 * holder read here, to enable or disable every button. The other holders are only forwarded, and
 * childInviteState goes to a single action.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.SecurityUpdateWarning
import androidx.compose.material.icons.outlined.ShareLocation
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationCreated
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.components.FamSafeDestructiveButton
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.ui.theme.Alabaster
import com.melrelia.messagingapp.ui.theme.DesignLine
import com.melrelia.messagingapp.ui.theme.Slate
import kotlinx.coroutines.CoroutineScope

// Lays out the family, friend and adult-family actions shown for one contact.
@Composable
internal fun ColumnScope.FamilyConnectionActions(
    contact: RelationshipContact,
    api: InvitationApi,
    token: String,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
    childInviteState: MutableState<InvitationCreated?>
) {
    // The groups below are independent ifs, not else branches, so one contact can show several at
    // once. For example, a contact that is paired_family with a family_link_id and also a friend
    // gets both family buttons, then the note text, then the invite and remove row, but no
    // location controls.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Both checks must hold. A contact marked paired_family whose family_link_id is null shows
        // neither family button. If that contact is also a friend, it still gets the note below
        // and no sharing controls.
        if (contact.paired_family && contact.family_link_id != null) {
            // Each handler is remembered with scope, api, token and contact as keys, so the same
            // lambda is reused across recompositions. It is rebuilt only when one of those
            // changes, such as a new contact object. The state holders are captured but are not
            // keys.
            val onRemoveFamilyAccess = remember(
                scope,
                api,
                token,
                contact
            ) {
                    {
                        removeFamilyAccess(
                            api = api,
                            token = token,
                            contact = contact,
                            scope = scope,
                            actionBusy = actionBusy,
                            actionMessage = actionMessage,
                            refreshKey = refreshKey
                        )
                    }
                }
            // Reading actionBusy.value during composition subscribes this composable to it.
            // Whenever the flag changes, every button here recomposes with the new enabled value.
            FamSafeSecondaryButton(
                text = "Remove family access",
                onClick = onRemoveFamilyAccess,
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionBusy.value,
                icon = Icons.Outlined.PersonRemove
            )
            // Shown under the same condition as the removal button and given the same holders. If
            // this action sets actionBusy, all buttons in the area are disabled, not only this
            // one.
            val onReportUnsafeConnection = remember(
                scope,
                api,
                token,
                contact
            ) {
                    {
                        reportUnsafeConnection(
                            api = api,
                            token = token,
                            contact = contact,
                            scope = scope,
                            actionBusy = actionBusy,
                            actionMessage = actionMessage,
                            refreshKey = refreshKey
                        )
                    }
                }
            FamSafeDestructiveButton(
                text = "Report unsafe connection and stop access",
                onClick = onReportUnsafeConnection,
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionBusy.value,
                icon = Icons.Outlined.SecurityUpdateWarning
            )
        }
        // Checked apart from paired_family and family_link_id, so this button appears for any
        // adult_family contact whether or not a family link exists.
        if (contact.adult_family) {
            val onLeaveAdultConnection = remember(
                scope,
                api,
                token,
                contact
            ) {
                    {
                        leaveAdultFamily(
                            api = api,
                            token = token,
                            contact = contact,
                            scope = scope,
                            actionBusy = actionBusy,
                            actionMessage = actionMessage,
                            refreshKey = refreshKey
                        )
                    }
                }
            // Unlike most buttons here, it passes no modifier or icon, so it keeps the component's
            // default width and appearance.
            FamSafeSecondaryButton(
                text = "Leave adult family connection",
                onClick = onLeaveAdultConnection,
                enabled = !actionBusy.value
            )
        }
        // Everything in this block requires friend. Child invitation and friend removal appear for
        // every friend, while the sharing controls depend on paired_family.
        if (contact.friend) {
            // For a friend who is also paired family, this explanatory note is shown in place of
            // the sharing card and buttons.
            if (contact.paired_family) {
                Text(
                    text = "Family location choices are managed above. Friend sharing cannot override Family permissions.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Slate
                )
            }
            // The negated condition makes exactly one of the note or the sharing block appear for
            // any friend.
            if (!contact.paired_family) {
                // A bordered card around SharingStateRow, which is given only this contact to
                // render.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Alabaster,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, DesignLine)
                ) {
                    SharingStateRow(contact)
                }
                // Remembered with the same four keys as the other handlers, so a changed contact
                // yields a handler bound to that contact.
                val onShareLocation = remember(
                    scope,
                    api,
                    token,
                    contact
                ) {
                        {
                            startLocationSharing(
                                api = api,
                                token = token,
                                contact = contact,
                                scope = scope,
                                actionBusy = actionBusy,
                                actionMessage = actionMessage,
                                refreshKey = refreshKey
                            )
                        }
                    }
                FamSafePrimaryButton(
                    text = "Share / renew my location · 1 hour",
                    onClick = onShareLocation,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionBusy.value,
                    icon = Icons.Outlined.ShareLocation
                )
                // Pause and Stop each take weight(1f), so they split the row's width evenly after
                // the 8dp gap. Alignment.Top keeps their tops level if one label wraps to more
                // lines.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val onPauseLocation = remember(
                        scope,
                        api,
                        token,
                        contact
                    ) {
                            {
                                pauseLocationSharing(
                                    api = api,
                                    token = token,
                                    contact = contact,
                                    scope = scope,
                                    actionBusy = actionBusy,
                                    actionMessage = actionMessage,
                                    refreshKey = refreshKey
                                )
                            }
                        }
                    FamSafeSecondaryButton(
                        text = "Pause",
                        onClick = onPauseLocation,
                        modifier = Modifier.weight(1f),
                        enabled = !actionBusy.value,
                        icon = Icons.Outlined.Pause
                    )
                    val onStopLocation = remember(
                        scope,
                        api,
                        token,
                        contact
                    ) {
                            {
                                stopLocationSharing(
                                    api = api,
                                    token = token,
                                    contact = contact,
                                    scope = scope,
                                    actionBusy = actionBusy,
                                    actionMessage = actionMessage,
                                    refreshKey = refreshKey
                                )
                            }
                        }
                    FamSafeDestructiveButton(
                        text = "Stop",
                        onClick = onStopLocation,
                        modifier = Modifier.weight(1f),
                        enabled = !actionBusy.value,
                        icon = Icons.Outlined.Stop
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // inviteAsChild is the only action here that receives childInviteState. Among
                // these buttons, an InvitationCreated value can reach that holder only through
                // this path.
                val onInviteChild = remember(
                    scope,
                    api,
                    token,
                    contact
                ) {
                        {
                            inviteAsChild(
                                contact = contact,
                                api = api,
                                token = token,
                                childInviteState = childInviteState,
                                scope = scope,
                                actionBusy = actionBusy,
                                actionMessage = actionMessage,
                                refreshKey = refreshKey
                            )
                        }
                    }
                FamSafeSecondaryButton(
                    text = "Invite this account as my child",
                    onClick = onInviteChild,
                    modifier = Modifier.weight(1f),
                    enabled = !actionBusy.value
                )
                // Same four keys as the other handlers, written on one line.
                val onRemoveFriend = remember(scope, api, token, contact) {
                    {
                        removeFriend(
                            api = api,
                            token = token,
                            contact = contact,
                            scope = scope,
                            actionBusy = actionBusy,
                            actionMessage = actionMessage,
                            refreshKey = refreshKey
                        )
                    }
                }
                // Shares the row with the invite button, each taking half the width after the 8dp
                // spacing.
                FamSafeDestructiveButton(
                    text = "Remove friend",
                    onClick = onRemoveFriend,
                    modifier = Modifier.weight(1f),
                    enabled = !actionBusy.value,
                    icon = Icons.Outlined.PersonRemove
                )
            }
        }
    }
}
