/*
 * Renders the uninstall-protection UI for both roles. The guardian panel reads and writes one
 * child's protection policy through ProtectionApi and can fetch a one-time approval PIN. The child
 * panel reads the locally stored policy, the removal-request state and the Device Admin status.
 * Both panels re-read their data when ProtectionPolicyStore.updates emits, and they key their
 * remembered state to the current session or enforcement owner, so switching accounts drops stale
 * values. The guardian panel tags each async request so that only the newest one writes state. The
 * child panel refreshes on resume and closes TamperOverlay on stop, on dispose and on policy
 * changes.
 */
package com.melrelia.messagingapp.tamper

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.screens.PermissionResolutionActivity
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Guardian side: per-child protection panel ──────────────────────────
@Composable
fun GuardianProtectionPanel(userId: String?, protectedAction: (() -> Unit) -> Unit = { it() }) {
    // A null or blank child id shows a prompt and returns before any state is remembered, so
    // nothing is loaded.
    if (userId.isNullOrBlank()) {
        Text("Choose a child to manage uninstall protection.")
        return
    }
    val context = LocalContext.current
    val session = SessionManager.getSession(context)
    // Pairing the child id with the session makes every remember below reset when either the
    // selected child or the signed-in session changes. This discards the old policy, error and
    // PIN.
    val sessionKey = userId to session

    // Reading the token here makes the LaunchedEffect below rerun load() each time the policy
    // store emits.
    val updateToken = ProtectionPolicyStore.updates.collectAsState().value
    val policy = remember(sessionKey) { mutableStateOf<ProtectionStatus?>(null) }
    val loading = remember(sessionKey) { mutableStateOf(false) }
    val error = remember(sessionKey) { mutableStateOf<String?>(null) }
    val pinDialog = remember(sessionKey) { mutableStateOf<String?>(null) }
    // Each load call bumps this counter, and a response applies only if the counter still matches.
    // Example: load 1 starts, then load 2 starts; when load 1 returns, its token 1 is not 2, so
    // its result is dropped.
    val loadToken = remember(sessionKey) { mutableIntStateOf(0) }
    // The coroutine scope outlives a key change, so results compare against this always-current
    // key and are discarded once the child or session has changed.
    val ownerKey = rememberUpdatedState(sessionKey)
    val scope = rememberCoroutineScope()

    // With updateEnabled null this reads the policy, and with a value it writes it. When loadPin
    // is true it fetches a PIN instead and skips the policy call.
    fun load(updateEnabled: Boolean? = null, loadPin: Boolean = false) {
        // Without a session nothing is launched, and loading stays false.
        if (session == null) return
        loadToken.intValue += 1
        val token = loadToken.intValue
        loading.value = true
        error.value = null
        scope.launch {
            try {
                val api = ProtectionApi.create()
                val bearer = ProtectionApi.bearer(session.token)
                if (loadPin) {
                    val pinResponse = withContext(Dispatchers.IO) {
                        api.pin(bearer, userId)
                    }
                    if (ownerKey.value == sessionKey && token == loadToken.intValue) {
                        if (pinResponse.isSuccessful) pinDialog.value = pinResponse.body()?.pin
                        else error.value = "Guardian PIN unavailable (${pinResponse.code()})."
                    }
                    // The PIN path returns here without touching policy, so the displayed status
                    // is left as it was.
                    return@launch
                }
                val response = withContext(Dispatchers.IO) {
                    if (updateEnabled == null) {
                        api.get(bearer, userId)
                    } else {
                        api.update(bearer, userId, ProtectionUpdate(updateEnabled))
                    }
                }
                if (ownerKey.value != sessionKey || token != loadToken.intValue) return@launch
                // A failed response also clears policy, so the card falls back to "Unknown" and
                // "Protection not verified" alongside the error.
                policy.value = if (response.isSuccessful) response.body() else null
                if (!response.isSuccessful) error.value = "Protection status unavailable or access denied (${response.code()})."
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (ownerKey.value == sessionKey && token == loadToken.intValue) {
                    policy.value = null
                    error.value = "Protection status unavailable. Try again."
                }
            } finally {
                // Only the newest request clears the spinner, so a superseded request cannot
                // re-enable the buttons while a newer one is still running.
                if (ownerKey.value == sessionKey && token == loadToken.intValue) loading.value = false
            }
        }
    }

    // Runs an initial read on first composition, then again on each child or session change and on
    // each store update.
    LaunchedEffect(sessionKey, updateToken) {
        load()
    }

    val unread = GuardianProtection.unread.collectAsState().value
    // Keyed on the session identity, so the guardian alert refresh runs once per signed-in
    // identity and off the main thread.
    LaunchedEffect(session?.identity) {
        if (session != null) withContext(Dispatchers.IO) { refreshGuardianProtection(context, session) }
    }
    FamSafeCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    if (session != null) context.startActivity(
                        ProtectionAlertsActivity.intent(context, session.userId, userId)
                    )
                },
                modifier = Modifier.testTag("protection_alerts_open")
            ) { Text("Alerts") }
            // The badge is drawn only for a positive unread count.
            if (unread > 0) Badge(modifier = Modifier.testTag("protection_alerts_badge"), containerColor = coral) {
                Text(unread.toString())
            }
        }
    }
    FamSafeCard {
        Text("Uninstall protection", style = androidx.compose.material3.MaterialTheme.typography.titleMedium, color = cobalt)
        val status = policy.value
        // This shows "Unknown" when there is no status yet or the status carries no policy.
        val requestedText = status?.policy?.let { if (it.requested_enabled) "On" else "Off" } ?: "Unknown"
        Text("Requested: $requestedText")
        Text(status?.let(::protectionStatusText) ?: "Protection not verified", color = slate)
        status?.report?.let { report ->
            Text(
                "Last report: admin ${report.admin_active}, overlay ${report.overlay_permission}, usage ${report.usage_access}, accessibility ${report.accessibility}, enforcement ${report.enforcement_running}.",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            report.received_at?.let {
                Text(
                    java.text.DateFormat.getDateTimeInstance().format(java.util.Date(it)),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
        }
        Text(
            "Device Admin requires consent on the child phone. Android deactivation and uninstall controls remain available; this cannot prevent every removal method.",
            color = slate
        )
        error.value?.let { Text(it, color = coral) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { load() },
                enabled = !loading.value
            ) {
                Text("Refresh")
            }
            // The toggle appears only when the server marks the policy as manageable. It flips the
            // effective enabled flag, not requested_enabled.
            status?.takeIf { it.can_manage }?.let { managedStatus ->
                Button(
                    onClick = {
                        protectedAction { load(updateEnabled = !managedStatus.policy.enabled) }
                    },
                    enabled = !loading.value
                ) {
                    Text(
                        when {
                            managedStatus.policy.enabled -> "Disable protection"
                            // Requested but not yet effective means an earlier request did not
                            // take hold, so the label offers to send it again.
                            managedStatus.policy.requested_enabled -> "Re-request protection"
                            else -> "Request protection"
                        }
                    )
                }
            }
        }
        // The PIN button appears only when the policy is manageable and effectively enabled.
        if (status?.can_manage == true && status.policy?.enabled == true) {
            OutlinedButton(
                onClick = { protectedAction { load(updateEnabled = null, loadPin = true) } },
                enabled = !loading.value
            ) {
                Text("Approve a change")
            }
        }
    }
    // SecureOn sets the window's secure flag, which keeps the PIN out of screenshots and screen
    // recordings.
    pinDialog.value?.let { pin ->
        AlertDialog(
            onDismissRequest = { pinDialog.value = null },
            confirmButton = {
                TextButton(onClick = { pinDialog.value = null }) { Text("Done") }
            },
            title = { Text("Temporary guardian approval") },
            text = {
                Text("$pin\nOne use, expires in 15 minutes. Share only to approve FamSafe changes on this child device.")
            },
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn
            )
        )
    }
}

/**
 * Maps the server's state string to a message. A missing or unrecognised state falls through to
 * the waiting message.
 */
fun protectionStatusText(status: ProtectionStatus): String = when (status.state) {
    "active" -> "Device last confirmed Device Admin active"
    "changes_allowed" -> "Guardian-approved changes reported"
    "deactivation_pending" -> "Policy off; Device Admin is still reported active"
    "off" -> "Device confirmed requested protection is off"
    "inactive" -> "Requested by a previous guardian; effective protection is off. An authorized guardian must request it again."
    "needs_attention" -> "Device Admin is missing; protection needs attention"
    "legacy_consent" -> "Existing Android Device Admin consent retained; review it on the phone."
    else -> "Waiting for a current matching device report"
}

// ── Child side: always-visible consent + uninstall-removal panel ───────
@Composable
fun ChildProtectionPanel() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val policyToken = ProtectionPolicyStore.updates.collectAsState().value
    val refreshTick = remember { mutableIntStateOf(0) }
    // The enforcement owner keys the remembered state below, so an account switch resets the error
    // and the removal state.
    val ownerSession = SessionManager.enforcementOwner(context)
    // The stored policy is re-read when the owner, the store token or the refresh tick changes.
    // The tick is how resume and the refresh buttons force a re-read.
    val policy = remember(ownerSession, policyToken, refreshTick.intValue) {
        ProtectionPolicyStore.policy(context)
    }
    val requestSignal = TamperOverlay.requested.collectAsState().value
    val scope = rememberCoroutineScope()
    val error = remember(ownerSession) { mutableStateOf<String?>(null) }
    val session = SessionManager.getSession(context)
    val removalSignal = RemovalRequests.signals.collectAsState().value
    // The removal state is reset when the owner or the policy version changes, so an old request
    // is not shown against a new policy.
    val removalState = remember(ownerSession, policy?.version) { mutableStateOf<RemovalRequest?>(null) }

    // Any change of owner, policy version or enabled flag closes an open overlay, so it never acts
    // on a stale policy.
    LaunchedEffect(ownerSession, policy?.version, policy?.enabled) {
        TamperOverlay.dismiss(context)
    }
    LaunchedEffect(
        ownerSession,
        policy?.version,
        policy?.enabled,
        removalSignal,
        refreshTick.intValue,
        requestSignal
    ) {
        // Removal state is fetched only when the policy is enabled and a session exists; otherwise
        // it is cleared.
        val requestSession = if (policy?.enabled == true) session else null
        if (requestSession == null) {
            removalState.value = null
        } else {
            val response = withContext(Dispatchers.IO) {
                fetchRemovalResult(context, requestSession)
            }
            // A non-Ok result keeps the last known request instead of clearing it, so a transient
            // failure does not hide the status.
            removalState.value = (response as? RemovalRequests.Result.Ok)?.request ?: removalState.value
        }
    }
    DisposableEffect(lifecycleOwner, ownerSession) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On resume the tick increments, which re-reads the policy and refetches the
                // removal state, and a sync is triggered.
                refreshTick.intValue += 1
                ProtectionSync.trigger(context)
            }
            // Closes the overlay when the screen stops, so it does not stay up in the background.
            if (event == Lifecycle.Event.ON_STOP) TamperOverlay.dismiss(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Removing the observer on dispose avoids leaking it across owner changes, and the
            // overlay is closed here too.
            TamperOverlay.dismiss(context)
        }
    }
    FamSafeCard {
        Text("Uninstall protection", style = androidx.compose.material3.MaterialTheme.typography.titleMedium, color = cobalt)
        Text(
            when {
                policy?.enabled == true -> "Your guardian requests protection"
                policy != null -> "Guardian policy: protection off"
                else -> "No verified guardian policy on this phone"
            }
        )
        Text(
            "Device Admin: " + (if (TamperProtection.isAdminActive(context)) "active" else "not active") +
                ". " + (if (TamperProtection.hasGrant(context)) "Approved changes are allowed temporarily." else "Policy changes are guardian-only."),
            color = slate
        )
        // A consumed request, or a policy that is not enabled, hides the request status.
        val currentRemoval = removalState.value?.takeIf {
            policy?.enabled == true && it.state != "consumed"
        }
        if (currentRemoval != null) {
            Text(
                "Your request: ${removalStatusText(currentRemoval)}",
                color = when (currentRemoval.state) { "approved" -> emerald; "pending" -> cobalt; else -> slate },
                modifier = Modifier.testTag("removal_panel_status")
            )
        }
        // Device Admin is active on the device but not attributed to the current owner. The
        // warning is shown only when an owner exists.
        if (TamperProtection.isAdminActive(context) && !TamperProtection.adminActiveFor(context) && ownerSession != null) {
            Text(
                "Device Admin was switched on while a different FamSafe account was signed in on this phone. It is not counted as protection for this account, and switching it off is not reported to this account's guardians.",
                color = slate
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Records consent for this owner, rechecks, forces a sync and bumps the tick. The
                // panel then re-reads and the warning reflects the new attribution.
                OutlinedButton(
                    onClick = {
                        TamperProtection.recordConsent(context, ownerSession)
                        TamperMonitor.check(context)
                        ProtectionSync.trigger(context, true)
                        refreshTick.intValue++
                    }
                ) { Text("Mark as this account's") }
                TextButton(
                    onClick = {
                        launchSettings(context, error, Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS))
                    }
                ) { Text("Review in Settings") }
            }
        }
        val observed = ProtectionPolicyStore.observed(context)
        Text(
            "Overlay ${observed.overlay_permission}; Usage access ${observed.usage_access}; Accessibility ${observed.accessibility}; enforcement foreground service ${observed.enforcement_running}.",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
        // A missing policy or a version of 0, combined with admin consent attributed to this
        // account, is treated as retained consent from before any guardian policy.
        if ((policy?.version ?: 0L) == 0L && TamperProtection.adminActiveFor(context)) {
            Text(
                "Existing Android Device Admin consent has been retained. It does not create a guardian policy; review or deactivate it in Android Settings.",
                color = slate
            )
        }
        Text(
            "Android controls remain yours. You can deactivate Device Admin in Android Settings, then uninstall. FamSafe may report missing protection to your authorized guardians. Safe mode, reset and OEM behaviour are outside FamSafe's control.",
            color = slate
        )
        error.value?.let { Text(it, color = coral) }
        TextButton(onClick = { ProtectionSync.trigger(context, true); refreshTick.intValue++ }) { Text("Refresh status") }
        // The consent button shows only when the policy is enabled, the admin is inactive and no
        // temporary grant is in effect.
        if (policy?.enabled == true &&
            !TamperProtection.isAdminActive(context) &&
            !TamperProtection.hasGrant(context)
        ) {
            Button(onClick = { launchSettings(context, error, TamperProtection.activationIntent(context)) }) {
                Text("Review Device Admin consent")
            }
        }
        if (policy?.enabled == true && session != null) {
            OutlinedButton(
                onClick = { TamperOverlay.show(context) },
                modifier = Modifier.testTag("removal_open")
            ) {
                Text(when (currentRemoval?.state) {
                    "pending", "approved" -> "View your removal request"
                    else -> "Remove FamSafe protection…"
                })
            }
        }
        // Hides the setup link when this panel is already shown inside that activity.
        if (context !is PermissionResolutionActivity) {
            OutlinedButton(
                onClick = {
                    launchSettings(context, error, Intent(context, PermissionResolutionActivity::class.java))
                }
            ) {
                Text("Open permission setup")
            }
        }
        OutlinedButton(
            onClick = { launchSettings(context, error, Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)) }
        ) { Text("Android security settings") }
    }
    // The dialog is shown only while the overlay is requested, the policy is enabled and a session
    // exists. Its callback bumps the tick so the panel re-reads afterward.
    if (requestSignal == true && policy?.enabled == true && session != null) {
        RemovalDialog(context, session, policy) { refreshTick.intValue++ }
    }
}

/**
 * Any exception from startActivity, such as no activity being able to handle the intent, becomes
 * an inline error instead of a crash.
 */
private fun launchSettings(context: android.content.Context, error: MutableState<String?>, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        error.value = "Android could not open these settings."
    }
}
