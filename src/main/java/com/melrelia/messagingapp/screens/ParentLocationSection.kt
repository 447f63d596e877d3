/*
 * Shows a card where linked parents and children manage location sharing, driven by a polled inbox
 * snapshot from the server. ParentLocationSection builds an API client, polls the inbox every ten
 * seconds, and draws links and requests from the latest snapshot. Every switch or button passes a
 * suspend call to runAction. runAction allows one action at a time through a shared busy flag,
 * writes a result message, and bumps revision, which restarts polling so the screen reloads right
 * after each action. The card hides itself when the server answers 503 or when a loaded inbox has
 * neither links nor requests.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.ParentLocationApi
import com.melrelia.messagingapp.api.ParentLocationInbox
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Composable
fun ParentLocationSection(token: String, userId: String) {
    // All state is reset when the signed-in user or token changes.
    key(userId, token) { run {
        // Remembered so recompositions reuse one client; because it sits inside key, a new user or
        // token builds a fresh one.
        val api = remember {
            Retrofit.Builder()
                .client(AuthHttp.base)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ParentLocationApi::class.java)
        }
        // Normalizes the token to a single prefix: both "abc" and "Bearer abc" become "Bearer
        // abc".
        val authorization = "Bearer " + token.removePrefix("Bearer ").trim()
        val scope = rememberCoroutineScope()
        val inbox = remember { mutableStateOf<ParentLocationInbox?>(null) }
        val busy = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf("") }
        val revision = remember { mutableIntStateOf(0) }
        val hidden = remember { mutableStateOf(false) }

        // Polls the inbox every 10 seconds; restarted after each action.
        LaunchedEffect(revision.intValue) {
            while (true) {
                try {
                    val response = api.inbox(authorization)
                    // A 503 hides the whole card; other failures keep it visible with the
                    // unavailable notice.
                    hidden.value = response.code() == 503
                    // A non-success response clears the inbox, so stale links are not presented as
                    // current.
                    inbox.value = if (response.isSuccessful) response.body() else null
                } catch (_: Exception) {
                    inbox.value = null
                }
                delay(10_000)
            }
        }
        // Leaving the run block draws nothing while the server reports 503.
        if (hidden.value) return@run

        // Reading the state once keeps every branch below on the same inbox value during this
        // composition.
        val snapshot = inbox.value
        // Only a loaded but empty inbox hides the card; a null inbox, either before the first poll
        // or after a failure, still shows the card with a notice. For example, links null and
        // requests empty both turn empty through orEmpty, so the card is hidden.
        if (snapshot != null && snapshot.links.orEmpty().isEmpty() && snapshot.requests.orEmpty().isEmpty()) return@run
        FamSafeCard {
            Text("Parent location sharing", style = MaterialTheme.typography.titleMedium)
            Text(
                "Off by default. Parents choose which linked children can see their last shared location. This never gives access to history or device controls.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (inbox.value == null) {
                Text("Sharing settings unavailable. No permission changes made.")
            }
            snapshot?.links.orEmpty().forEach { link ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(link.username, style = MaterialTheme.typography.titleSmall)
                    // When is_my_child is true, the current user is the parent on this link and
                    // gets controls; otherwise the user is the child and can only view or request.
                    if (link.is_my_child) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(
                                if (link.sharing_enabled) "Can see my location" else "Cannot see my location",
                                Modifier.weight(1f),
                            )
                            // checked mirrors server state only; the switch changes position after
                            // the action bumps revision and the next poll returns the new value.
                            Switch(
                                checked = link.sharing_enabled,
                                onCheckedChange = { enabled ->
                                    runAction(scope, busy, message, revision) {
                                        api.share(authorization, link.id, mapOf("enabled" to enabled)).isSuccessful
                                    }
                                },
                                enabled = !busy.value,
                            )
                        }
                        link.expires_at?.let { Text("Temporary access ends: $it", style = MaterialTheme.typography.bodySmall) }
                        FamSafeSecondaryButton(
                            "Share for 1 hour",
                            onClick = {
                                runAction(scope, busy, message, revision) {
                                    // 3600 seconds is the one hour named on the button.
                                    api.share(authorization, link.id, mapOf("enabled" to true, "duration_seconds" to 3600)).isSuccessful
                                }
                            },
                            enabled = !busy.value,
                        )
                    } else {
                        Text(
                            if (link.sharing_enabled) "Parent is sharing with you" else "Parent is not sharing",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A request is offered only while the parent is not sharing.
                        if (!link.sharing_enabled) {
                            FamSafeSecondaryButton(
                                "Request location",
                                onClick = {
                                    runAction(scope, busy, message, revision) {
                                        api.request(authorization, link.id).isSuccessful
                                    }
                                },
                                enabled = !busy.value,
                            )
                        }
                    }
                }
            }
            snapshot?.requests.orEmpty().forEach { request ->
                val pending = request.state == "pending"
                // The elvis fallback belongs to the else branch only: the parent sees child_name,
                // and anyone else sees parent_name, or "Parent" when that is null.
                Text(
                    text = (if (request.parent_id == userId) request.child_name else request.parent_name ?: "Parent") +
                        ": " + request.state,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the parent named on a request may decide it, and only while it is pending;
                // 900 seconds is the 15 minutes on the button.
                if (request.parent_id == userId && pending) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FamSafePrimaryButton(
                            "Allow 15 min",
                            onClick = {
                                runAction(scope, busy, message, revision) {
                                    api.decide(
                                        authorization,
                                        request.id,
                                        mapOf("approve" to true, "duration_seconds" to 900),
                                    ).isSuccessful
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                        )
                        FamSafeSecondaryButton(
                            "Decline",
                            onClick = {
                                runAction(scope, busy, message, revision) {
                                    api.decide(authorization, request.id, mapOf("approve" to false)).isSuccessful
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                        )
                    }
                }
            }
            if (message.value.isNotEmpty()) {
                Text(message.value, style = MaterialTheme.typography.bodySmall)
            }
        }
    } }
}

/**
 * Runs one server action in the composable's scope and reports its outcome. The action counts as
 * saved only when work returns true.
 */
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    revision: MutableIntState,
    work: suspend () -> Boolean,
) {
    // Drops taps that arrive before recomposition has disabled the controls, so two actions never
    // run at once.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // Maps three outcomes to a message: true means saved, false means the server refused,
            // and an exception means the result is unknown.
            message.value = try {
                if (work()) "Saved by the server." else "Not saved. Refresh and try again."
            } catch (_: Exception) {
                "Outcome unconfirmed. Refresh before retrying."
            }
        } finally {
            // Placed in finally so the controls unlock even when the launch ends abnormally.
            busy.value = false
            // Incrementing restarts the polling effect, so the inbox reloads after every action,
            // whether it succeeded or failed.
            revision.intValue += 1
        }
    }
}
