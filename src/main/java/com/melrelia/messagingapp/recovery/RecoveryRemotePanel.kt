/*
 * Lets a guardian grant one of a child's enrolled phones a temporary 5, 15 or 30 minute recovery
 * override through the server's recovery API. The panel loads unrevoked channels with refresh,
 * lets the guardian pick a channel and a duration, and after a confirmation dialog calls send,
 * which posts an override and stores the returned receipt. While that receipt reports pending
 * delivery, an effect calls send again every 15 seconds, and the stored request id for that
 * channel and duration is reused on each repeat. Both calls go through request, share the busy and
 * notice state, and drop results that arrive after the session has changed.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun RecoveryRemotePanel(childId: String, childName: String) {
    val context = LocalContext.current
    val session = SessionManager.getSession(context)
    // All panel state is keyed on childId and session, so a different child or session starts
    // again with no channels, no selection and the 15 minute default.
    val channels = remember(childId, session) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val selected = remember(childId, session) { mutableStateOf<String?>(null) }
    val minutes = remember(childId, session) { mutableStateOf(15) }
    val notice = remember(childId, session) { mutableStateOf("Load enrolled recovery devices before issuing an override.") }
    val busy = remember(childId, session) { mutableStateOf(false) }
    val showDialog = remember(childId, session) { mutableStateOf(false) }
    val receipt = remember(childId, session) { mutableStateOf<JSONObject?>(null) }
    // Plain map rather than Compose state: it only has to outlive recomposition, mapping
    // "channel:minutes" keys to request ids.
    val requestIds = remember(childId, session) { mutableMapOf<String, String>() }
    val scope = rememberCoroutineScope()

    // Loads the channel list on entry and again whenever the child or session changes.
    LaunchedEffect(childId, session) { refresh(childId, context, session, busy, channels, selected, notice) }
    // Re-check the approval periodically while the phone has not acknowledged it yet.
    LaunchedEffect(receipt.value?.optString("id")) {
        // Picking another channel or duration clears the receipt, which changes this effect's key
        // to null and stops polling here.
        if (receipt.value == null) return@LaunchedEffect
        // The receipt is read again on each pass, so an applied, expired or superseded reply from
        // send ends the loop. A reply with a different id restarts the effect.
        while (isActive && receipt.value?.optString("delivery") == "pending") {
            delay(15_000)
            // A poll is skipped while a refresh or manual send is running, and the next try comes
            // 15 seconds later.
            if (!busy.value) send(requestIds, context, session, selected, busy, minutes, receipt, notice)
        }
    }

    FamSafeCard(spacing = 12.dp) {
        Text("Emergency device recovery", style = MaterialTheme.typography.titleMedium)
        Text(
            "Guardian-approved temporary access for $childName, including Routine and manual locks. This can work after child sign-out if the enrolled phone's recovery service is reachable.",
            style = MaterialTheme.typography.bodySmall,
            color = slate,
        )
        Text(notice.value, style = MaterialTheme.typography.bodySmall, color = slate)
        OutlinedButton({
            scope.launch { refresh(childId, context, session, busy, channels, selected, notice) }
        }, enabled = !busy.value) { Text("Find exact devices") }
        channels.value.forEach { (channel, device) ->
            Row(verticalAlignment = Alignment.Top) {
                RadioButton(selected.value == channel, {
                    selected.value = channel
                    // Discarding the receipt switches the button back to a fresh approval and ends
                    // polling for the old one.
                    receipt.value = null
                }, enabled = !busy.value)
                // Only the first eight characters of device_id are shown. The radio button tracks
                // the channel id.
                Text("Phone ${device.take(8)}", modifier = Modifier.padding(top = 12.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(5, 15, 30).forEach { candidate ->
                FilterChip(minutes.value == candidate, {
                    minutes.value = candidate
                    receipt.value = null
                }, label = { Text("$candidate min") }, enabled = !busy.value)
            }
        }
        Button({ showDialog.value = true }, enabled = selected.value != null && !busy.value) {
            // Retry is possible because send with the same channel and minutes reuses the stored
            // request id.
            Text(if (busy.value) "Checking…" else if (receipt.value != null) "Check / retry same approval" else "Approve temporary recovery")
        }
    }

    if (showDialog.value) AlertDialog(
        onDismissRequest = { showDialog.value = false },
        confirmButton = {
            TextButton({
                showDialog.value = false
                scope.launch { send(requestIds, context, session, selected, busy, minutes, receipt, notice) }
            }) { Text("Approve ${minutes.value} minutes") }
        },
        dismissButton = { TextButton({ showDialog.value = false }) { Text("Cancel") } },
        title = { Text("Recover $childName's selected phone?") },
        text = {
            Text(
                "Allow up to ${minutes.value} minutes of device access. Routine, bedtime, daily and manual restrictions return afterwards; future rules, account security and website filtering are preserved."
            )
        },
    )
}

private suspend fun request(context: Context, session: SessionManager.Session?, path: String, body: JSONObject? = null): String = withContext(
    Dispatchers.IO
) {
    // Compares the live session with the one captured at composition. A mismatch or a null session
    // throws an IllegalStateException, which callers show in notice.
    check(SessionManager.getSession(context) == session && session != null) { "Sign in again to use guardian recovery" }
    // Trimming the base's trailing slash keeps the URL to one slash before "/api/recovery".
    val builder = Request.Builder().url("${AppConfig.BASE_URL.trimEnd('/')}/api/recovery$path")
        .header("Authorization", "Bearer ${SessionManager.getToken(context)}")
    // With a body the call becomes a JSON POST. Without one the builder's default GET is used.
    body?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
    // execute blocks the thread, hence the IO dispatcher. use closes the response, and a non-2xx
    // status throws with the code in its message.
    AuthHttp.base.newCall(builder.build()).execute().use { response ->
        if (!response.isSuccessful) error("Recovery unavailable (${response.code}). Check guardian permissions and connectivity.")
        // A missing body becomes "", which then fails the callers' JSON parsing and lands in their
        // catch.
        response.body?.string().orEmpty()
    }
}

internal suspend fun refresh(
    childId: String,
    context: Context,
    session: SessionManager.Session?,
    busy: MutableState<Boolean>,
    channels: MutableState<List<Pair<String, String>>>,
    selected: MutableState<String?>,
    notice: MutableState<String>,
) {
    // busy disables the controls and suppresses polling sends until finally clears it.
    busy.value = true
    try {
        val rows = JSONArray(request(context, session, "/children/$childId/channels"))
        // The session is checked again after the network call. If it changed, the rows are
        // discarded without a notice.
        if (SessionManager.getSession(context) == session) {
            val next = buildList {
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index)
                    // isNull is true for a missing or JSON-null revoked_at, so only revoked rows
                    // are dropped. The pair holds the channel id, used in URLs and selection, and
                    // the device id, used for display.
                    if (row.isNull("revoked_at")) add(row.getString("id") to row.getString("device_id"))
                }
            }
            channels.value = next
            // A selection survives only if its channel is still listed. For example, a channel
            // revoked since the last load clears the selection and disables Approve.
            selected.value = selected.value?.takeIf { value -> next.any { it.first == value } }
            notice.value = if (next.isEmpty()) "No enrolled phone yet. Update the child's app and enrol recovery on that phone first." else "Select the exact phone. An offline phone stays Pending until it reconnects."
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation, such as the panel leaving composition, propagates instead
        // of being shown as an error.
        throw e
    } catch (e: Exception) {
        // On HTTP or parse failure the previous list and selection stay, and only the notice
        // changes.
        notice.value = e.message ?: "Could not load recovery devices"
    } finally {
        busy.value = false
    }
}

internal suspend fun send(
    requestIds: MutableMap<String, String>,
    context: Context,
    session: SessionManager.Session?,
    selected: MutableState<String?>,
    busy: MutableState<Boolean>,
    minutes: MutableState<Int>,
    receipt: MutableState<JSONObject?>,
    notice: MutableState<String>,
) {
    // Without a selection nothing happens and busy is left untouched.
    val channel = selected.value ?: return
    busy.value = true
    try {
        val key = "$channel:${minutes.value}"
        // Example: channel "c1" at 15 minutes gives key "c1:15". The first send creates a UUID,
        // and polls and retries reuse it. Switching to 30 makes "c1:30" with a new id, and
        // returning to 15 reuses the first id.
        val id = requestIds.getOrPut(key) { UUID.randomUUID().toString() }
        val body = JSONObject().put("requestId", id).put("minutes", minutes.value)
        val result = JSONObject(request(context, session, "/channels/$channel/override", body))
        if (SessionManager.getSession(context) == session) {
            receipt.value = result
            // Any other delivery value, including "pending" or a missing field, shows Pending.
            // Only the literal "pending" keeps the poll loop running.
            val status = when (result.optString("delivery")) {
                "applied" -> "Device reports access Applied."
                "expired" -> "This approval expired. Restrictions apply again."
                "superseded" -> "A newer guardian recovery approval replaced this one."
                else -> "Pending — waiting for this phone to receive and acknowledge recovery."
            }
            // optString yields "" when endsAt is absent, so the sentence then ends without a time.
            notice.value = "$status Approval ends at ${result.optString("endsAt")}. No future schedule was changed."
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The receipt and the request id stay as they were, so the next attempt resends the same
        // requestId.
        notice.value = e.message ?: "Delivery unconfirmed; retry reuses the same approval."
    } finally {
        busy.value = false
    }
}
