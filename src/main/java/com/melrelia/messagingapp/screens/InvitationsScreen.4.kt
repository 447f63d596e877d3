/*
 * Loads the user's contacts and pending invitations, then lays out invitation actions, a join
 * form, the latest created invite, child invitations awaiting confirmation and one expandable row
 * per contact. Loading runs in a LaunchedEffect keyed on refreshCount and userId, so any helper
 * that increments refreshCount causes a fresh fetch. The MutableState holders busy, status,
 * created and refreshCount are handed to helpers that change them, which is how actions report
 * progress and request reloads. An acceptance dialog appears while acceptanceMessage holds a
 * value, and closing it clears that value and bumps the counter.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationCreated
import com.melrelia.messagingapp.api.PendingInvitation
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeDisclosure
import com.melrelia.messagingapp.components.FamSafePageHeading
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTertiaryButton
import com.melrelia.messagingapp.ui.theme.amber
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.slate

@Composable
fun InvitationsScreen(
    token: String,
    userId: String,
    api: InvitationApi? = null
) {
    // When no api is passed, invitationApi() supplies one, and this call runs again on every
    // recomposition.
    val api = api ?: invitationApi()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Strips one leading "Bearer " and trims, then adds the prefix back, so both "Bearer abc" and
    // "abc" give "Bearer abc".
    val auth = "Bearer ${token.removePrefix("Bearer ").trim()}"
    // These four holders are keyed on userId, so switching users resets them to loading, not
    // loaded, with empty lists.
    val loading = remember(userId) { mutableStateOf(true) }
    val loaded = remember(userId) { mutableStateOf(false) }
    val contacts = remember(userId) { mutableStateOf<List<RelationshipContact>>(emptyList()) }
    val pending = remember(userId) { mutableStateOf<List<PendingInvitation>>(emptyList()) }
    // Unkeyed state: the created invite, status text, busy flag, counter, draft and acceptance
    // message all survive a userId change.
    val created = remember { mutableStateOf<InvitationCreated?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val refreshCount = remember { mutableIntStateOf(0) }
    val inviteDraft = remember { mutableStateOf("") }
    val acceptanceMessage = remember { mutableStateOf<String?>(null) }

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun setStatus(value: String) {
        status.value = value
    }

    // A change to either key cancels the running fetch and starts a new one. The two requests run
    // one after the other inside this coroutine.
    LaunchedEffect(refreshCount.intValue, userId) {
        setLoading(true)
        try {
            val contactsResponse = api.contacts(auth)
            val pendingResponse = api.pending(auth)
            // Both responses must succeed. Otherwise neither list is replaced, loaded stays as it
            // was, and only the status text changes.
            if (!contactsResponse.isSuccessful || !pendingResponse.isSuccessful) {
                setStatus("Invitations are not available yet. No changes made.")
            } else {
                contacts.value = contactsResponse.body().orEmpty()
                pending.value = pendingResponse.body().orEmpty()
                loaded.value = true
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled run stops instead of being caught below and reported as
            // "Connections unavailable."
            throw e
        } catch (_: Exception) {
            setStatus("Connections unavailable.")
        } finally {
            // Runs on success, failure and exception alike, so the progress bar never stays up
            // after a load ends. A cancelled load leaves it to the load that replaced it.
            if (isActive) setLoading(false)
        }
    }
    // The lambda must return a DisposableEffectResult, so its dispose step runs when userId
    // changes or the screen leaves composition.
    DisposableEffect(userId) {
        subscribeFriendUpdates(scope, refreshCount)
    }
    val acceptanceText = acceptanceMessage.value
    // The dialog is shown only while acceptanceMessage is non-null. onClosed clears it and
    // increments refreshCount, which triggers a reload.
    if (acceptanceText != null) {
        InvitationAcceptanceDialog(
            authToken = token,
            pendingToken = acceptanceText,
            onClosed = { clearRecipientAndBump(acceptanceMessage, refreshCount) }
        )
    }

    Column(Modifier.fillMaxWidth().imePadding(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FamSafePageHeading("Family & friends", "Invitations, pairing and your sharing choices.")
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt)

        // The pairing warning waits for a successful load, so a failed or in-progress fetch never
        // shows it.
        if (loaded.value) {
            val anyPairedFamily = contacts.value.any { it.paired_family }
            if (!anyPairedFamily) {
                FamSafeStatus(
                    "Family pairing is not complete on this account. " +
                        "A Family invitation and the required confirmations are needed " +
                        "for Family location sharing and parental controls."
                )
            }
        }

        ParentLocationSection(token, userId)

        FamSafeCard { InvitationActions(scope, api, auth, busy, created, status, refreshCount) }
        // Shares the busy flag with the other actions, so this button is disabled while any of
        // them is running.
        FamSafeSecondaryButton(
            title = "Add adult family / grandparent",
            onClick = { addFamilyAdult(api, auth, created, scope, busy, status, refreshCount) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
        FamSafeCard { joinSection(inviteDraft, acceptanceMessage, status) }
        created.value?.let { createdInvite -> FamSafeCard { createdInvitation(createdInvite, context) } }

        if (status.value.isNotBlank()) FamSafeStatus(status.value)

        // Family-child invitations still awaiting confirmation
        val childConfirming = pending.value.filter { it.type == "FAMILY_CHILD" && it.state == "confirming" }
        // Other pending types and states are filtered out, and the amber card is omitted when no
        // invitation matches.
        if (childConfirming.isNotEmpty()) {
            FamSafeCard(containerColor = amber.copy(alpha = 0.08f), borderColor = amber.copy(alpha = 0.3f)) {
                pendingInvitationsContent(childConfirming, userId, scope, api, auth, busy, status, refreshCount)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Your connections", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = slate)
            // Incrementing refreshCount re-runs the LaunchedEffect. The button is disabled while
            // an action is busy.
            FamSafeTertiaryButton("Refresh", { reloadInvitations(refreshCount) }, enabled = !busy.value, icon = Icons.Outlined.Refresh)
        }

        // key(contact.id) ties each disclosure's state to its contact, so expanded rows stay with
        // the right person when the list changes.
        contacts.value.forEach { contact -> key(contact.id) {
            // Order decides the label. A contact flagged both paired_family and friend reads
            // "Supervised family", and one with none of the three flags falls to the last label.
            val scopeLine = when {
                contact.paired_family -> "Supervised family"
                contact.adult_family -> "Adult family · no supervision"
                contact.friend -> "Friend · Consent-based sharing"
                else -> "Unverified historical contact"
            }
            FamSafeDisclosure(
                title = contact.username,
                subtitle = scopeLine,
            ) {
                FamilyConnectionActions(contact, api, auth, scope, busy, status, refreshCount, created)
            }
        } }
    }
}
