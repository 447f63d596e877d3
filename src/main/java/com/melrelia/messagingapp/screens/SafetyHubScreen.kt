/*
 * Draws the safety hub: an emergency SOS card, a walk check-in timer card and a list of permission
 * health rows. SafetyHubScreen gathers the view model flows, the shared SosStateStore sender flow
 * and a permission snapshot from readPermissionHealth, then folds them into one SafetyHubUiState.
 * It passes that state and its callbacks to SafetyHubContent, which only draws and reports clicks.
 * The permission snapshot is read again on every ON_RESUME, so returning from a settings screen
 * shows the current grants.
 */
package com.melrelia.messagingapp.screens

import android.Manifest
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeDisclosure
import com.melrelia.messagingapp.components.FamSafeHeader
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.services.SosAccessibilityService
import com.melrelia.messagingapp.sos.SosSender
import com.melrelia.messagingapp.sos.SosSenderPhase
import com.melrelia.messagingapp.sos.SosStateStore
import com.melrelia.messagingapp.sos.sosSenderUi
import com.melrelia.messagingapp.ui.components.PanicCountdownDialog
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.XiaomiDeviceHelper
import com.melrelia.messagingapp.viewmodels.SafetyHubViewModel
import java.util.Locale

/**
 * Stateful entry point that owns every side effect of the hub: lifecycle observation, binding the
 * SOS store, launching settings intents and showing the countdown dialog. Everything it passes to
 * SafetyHubContent is derived again on each recomposition from flows and local state.
 */
@Composable
fun SafetyHubScreen(
    modifier: Modifier = Modifier,
    model: SafetyHubViewModel = viewModel(),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val remainingSeconds by model.remainingSeconds.collectAsState()
    val sosDispatched by model.sosDispatched.collectAsState()
    val sosError by model.sosError.collectAsState()

    // The first snapshot is read during composition and kept across recompositions.
    // remember(context) recomputes it only when the context changes. After that, only the resume
    // observer below replaces it.
    var permissionHealth by remember(context) { mutableStateOf(readPermissionHealth(context)) }
    // Holds the fallback text shown under the permission list when no activity can handle a
    // settings intent. A later successful launch resets it to null.
    var permissionNotice by remember { mutableStateOf<String?>(null) }

    // Keyed on lifecycleOwner and context, so a new owner or context removes the old observer in
    // onDispose before a new one is added. Without that removal the old lifecycle would keep
    // writing into this composition's state.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // ON_RESUME also fires when the user comes back from a screen opened by
                // onPermissionClick. This is how a grant made there reaches the rows without any
                // explicit callback.
                permissionHealth = readPermissionHealth(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // SosStateStore is a shared object, so this flow carries sender state that exists outside this
    // screen. sosSenderUi reduces it to the phase, closed flag and headline used below.
    val senderState by SosStateStore.sender.collectAsState()
    val senderUi = sosSenderUi(senderState)

    // Runs once each time the screen enters composition. The store is bound only when the session
    // has a user id, but refresh runs in both cases.
    LaunchedEffect(Unit) {
        SessionManager.getUserId(context)?.let { SosStateStore.bind(context, it) }
        SosSender.refresh(context)
    }

    // Keyed on the phase, so it runs again only when the phase changes. Once a dispatched SOS sees
    // the sender closed or back at Idle, the local confirmation is cleared, and sosActive then
    // depends on the sender alone.
    LaunchedEffect(senderUi.phase) {
        if (sosDispatched && (senderUi.closed || senderUi.phase == SosSenderPhase.Idle)) {
            model.clearSosConfirmation()
        }
    }

    // sosActive is true while either the local confirmation or a live sender exists. For
    // remainingSeconds = 125 the label is "02:05 ACTIVE", since 125 / 60 = 2 and 125 % 60 = 5.
    // When it is null the label is "SAFE ✓" and timerActive is false. Locale.ROOT keeps the digits
    // in ASCII form whatever the device locale is.
    val sosState = SafetyHubUiState(
        sosActive = sosDispatched || (!senderUi.closed && senderUi.phase != SosSenderPhase.Idle),
        // The status line follows only the live sender lifecycle; a closed or
        // idle sender shows none.
        sosStatus = senderUi.takeIf { !it.closed && it.phase != SosSenderPhase.Idle }?.headline,
        sosError = sosError,
        timerLabel = remainingSeconds
            ?.let { String.format(Locale.ROOT, "%02d:%02d ACTIVE", it / 60, it % 60) }
            ?: "SAFE ✓",
        timerActive = remainingSeconds != null,
        permissions = permissionHealth,
        permissionFeedback = permissionNotice,
    )

    // Wires the stateless content to the view model, the sender and system settings.
    SafetyHubContent(
        state = sosState,
        onSendSos = {
            if (sosState.sosStatus != null) {
                // Live sender sheet — reopen the current attempt, never start
                // another.
                SosSender.openScreen(context)
            } else {
                // When no status line is showing, a new SOS is requested from the view model.
                model.triggerEmergencySos()
                // The error flow is read right after the trigger call. The sender screen opens
                // only if no error is present at that moment.
                if (model.sosError.value == null) SosSender.openScreen(context)
            }
        },
        onStartTimer = model::startWalkTimer,
        onSafeCheckIn = model::stopWalkTimer,
        onPermissionClick = { permissionId ->
            val intent = when (permissionId) {
                "battery" -> XiaomiDeviceHelper.getBatterySaverIntent(context)
                "sos" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}"))
                "autostart" -> XiaomiDeviceHelper.getAutostartIntent(context)
                else -> Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
            }
            try {
                // The intent is chosen by the row id, and ids not in the list fall back to this
                // app's details page. A successful launch clears any earlier notice.
                context.startActivity(intent!!)
                permissionNotice = null
            } catch (e: ActivityNotFoundException) {
                // When no activity resolves the intent, the same text is stored in state, so it
                // stays under the list after the toast fades.
                permissionNotice = "Open Android Settings to review this permission."
                Toast.makeText(context, permissionNotice, Toast.LENGTH_SHORT).show()
            }
        },
        modifier = modifier,
    )
    // In the walk timer's last minute the check-in asks before escalating; cancelling it checks in.
    if (remainingSeconds?.let { it in 1..60 } == true) PanicCountdownDialog(onDismiss = model::stopWalkTimer)
}

/**
 * Builds the permission rows from live system queries made on the calling thread. Each check that
 * throws counts as not granted. The order is fixed as usage, gps, sos, then two optional rows.
 * These ids are the keys matched by onPermissionClick and by the helper text in SafetyHubContent.
 */
private fun readPermissionHealth(context: Context): List<PermissionHealthItem> {
    // Maps a check result to Ready or NeedsAttention only. Rows from this function are never
    // Unknown, so the "Not checked" states come only from a state built elsewhere.
    fun statusFor(granted: Boolean) = if (granted) {
        PermissionHealthStatus.Ready
    } else {
        PermissionHealthStatus.NeedsAttention
    }

    // checkOpNoThrow returns a mode instead of throwing. runCatching also covers the cast of the
    // system service. Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not
    // granted.
    val usageGranted = runCatching {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    // Only the fine location grant counts, so a device with only coarse location shows this row as
    // NeedsAttention.
    val gpsGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    // Requires both the global accessibility flag to equal 1 and this app's service to appear in
    // the colon-separated enabled list. A null setting becomes "", which splits into one empty
    // entry. unflattenFromString returns null for that entry, so nothing matches.
    val sosGranted = runCatching {
        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
        val expectedService = ComponentName(context, SosAccessibilityService::class.java)
        val accessibilityEnabled = Settings.Secure.getInt(
            context.contentResolver,
            Settings.Secure.ACCESSIBILITY_ENABLED,
            0,
        ) == 1
        // unflattenFromString expands a short class name such as "pkg/.Svc" against the package.
        // Short and full entries therefore both compare equal to expectedService.
        accessibilityEnabled && enabledServices.split(':').any {
            ComponentName.unflattenFromString(it) == expectedService
        }
    }.getOrDefault(false)

    // The three core rows are always present, so the list is never empty.
    return buildList {
        add(
            PermissionHealthItem(
                id = "usage",
                title = "Usage Stats",
                description = "PACKAGE_USAGE_STATS",
                status = statusFor(usageGranted),
                actionLabel = "ALLOWED ✓",
            ),
        )
        add(
            PermissionHealthItem(
                id = "gps",
                title = "Foreground GPS",
                description = "ACCESS_FINE_LOCATION",
                status = statusFor(gpsGranted),
                actionLabel = "ALLOWED ✓",
            ),
        )
        add(
            PermissionHealthItem(
                id = "sos",
                title = "Hardware SOS",
                description = "SosAccessibilityService",
                status = statusFor(sosGranted),
                actionLabel = "ALLOWED ✓",
            ),
        )
        // These two rows are added only when the helper's device check passes. Their status is
        // fixed at NeedsAttention because no system query is made for them here.
        if (XiaomiDeviceHelper.isXiaomiDevice()) {
            add(
                PermissionHealthItem(
                    id = "autostart",
                    title = "MIUI Autostart",
                    description = "Auto-start after reboot",
                    status = PermissionHealthStatus.NeedsAttention,
                    actionLabel = "CHECK ✓",
                ),
            )
            add(
                PermissionHealthItem(
                    id = "battery",
                    title = "Battery Saver",
                    description = "No restrictions for tracking",
                    status = PermissionHealthStatus.NeedsAttention,
                    actionLabel = "CHECK ✓",
                ),
            )
        }
    }
}

/**
 * Stateless layout: it draws the given state and forwards every click through a callback. This
 * lets the preview render it without a view model or context.
 */
@Composable
fun SafetyHubContent(
    state: SafetyHubUiState,
    onSendSos: () -> Unit,
    onStartTimer: (Int) -> Unit,
    onSafeCheckIn: () -> Unit,
    onPermissionClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(alabaster),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            FamSafeHeader(
                title = "Safety Hub",
                subtitle = "Emergency broadcast and permissions",
                avatarContent = {
                    Icon(
                        Icons.Filled.Shield,
                        contentDescription = "Safety",
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                },
            )
        }

        // Stable item keys let LazyColumn keep each card's state when items above it change.
        item(key = "sos") {
            EmergencySosCard(state = state, onSendSos = onSendSos)
        }

        item(key = "timer") {
            WalkCheckInCard(
                state = state,
                onStartTimer = onStartTimer,
                onSafeCheckIn = onSafeCheckIn,
            )
        }

        item(key = "permissions") {
            val permissions = state.permissions
            // If any row is Unknown, the summary reads "Not checked". Otherwise it counts
            // NeedsAttention rows. For example, with five rows where only GPS is granted, it reads
            // "4 need review".
            val pendingCount = permissions.count { it.status == PermissionHealthStatus.NeedsAttention }
            FamSafeDisclosure(
                title = "Permission health",
                description = if (permissions.any { it.status == PermissionHealthStatus.Unknown }) {
                    "Not checked"
                } else {
                    "$pendingCount need review"
                },
                content = {
                    permissions.forEach { item ->
                        val tint = when (item.status) {
                            PermissionHealthStatus.Ready -> Color(0xFF168565)
                            PermissionHealthStatus.NeedsAttention -> Color(0xFF99672C)
                            PermissionHealthStatus.Unknown -> slate
                        }
                        // Helper text is picked by id. Any id not listed, including "gps", gets
                        // the location text.
                        val helper = when (item.id) {
                            "usage" -> "App usage permission"
                            "sos" -> "Volume-button SOS shortcut"
                            "autostart" -> "Allow restart after reboot"
                            "battery" -> "Exempt from background kill"
                            else -> "Precise location permission"
                        }
                        // The whole row is the click target and passes its id back, which is how
                        // onPermissionClick picks the intent.
                        Surface(
                            onClick = { onPermissionClick(item.id) },
                            shape = RoundedCornerShape(12.dp),
                            color = alabaster,
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.title, color = obsidian, style = MaterialTheme.typography.titleSmall)
                                    Text(helper, color = slate, style = MaterialTheme.typography.bodySmall)
                                }
                                // The tag wording follows the same three statuses as the tint
                                // above it.
                                FamSafeTag(
                                    text = when (item.status) {
                                        PermissionHealthStatus.Ready -> "Allowed"
                                        PermissionHealthStatus.NeedsAttention -> "Review"
                                        PermissionHealthStatus.Unknown -> "Not checked"
                                    },
                                    color = tint,
                                )
                            }
                        }
                    }

                    state.permissionFeedback?.let { feedback ->
                        Text(
                            text = feedback,
                            color = slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
    }
}

/**
 * Both the status line and the button label depend on sosStatus being non-null. This matches the
 * branch in SafetyHubScreen that reopens the current attempt instead of starting a new one.
 */
@Composable
private fun EmergencySosCard(
    state: SafetyHubUiState,
    onSendSos: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = obsidian,
        contentColor = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Emergency SOS Broadcast",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Send an emergency alert to your family using your latest shared location.",
                color = Color(0xFFBDCEE0),
                style = MaterialTheme.typography.bodyMedium,
            )
            val status = state.sosStatus
            if (status != null) {
                Text(
                    text = status,
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Button(
                onClick = onSendSos,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB84240),
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    if (state.sosStatus != null) "View SOS status"
                    else "Send emergency SOS",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The error text appears below the button only while the view model reports one.
            state.sosError?.let { error ->
                Text(error, color = Color(0xFFFFC6C1), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Shows the timer label only while timerActive is true. The two start buttons and the check-in
 * button only forward to their callbacks.
 */
@Composable
private fun WalkCheckInCard(
    state: SafetyHubUiState,
    onStartTimer: (Int) -> Unit,
    onSafeCheckIn: () -> Unit,
) {
    FamSafeCard {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Walk & commute check-in", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Escalates to SOS if the timer expires without a check-in.",
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // While the timer runs, the tag shows the formatted countdown. Otherwise it shows a fixed
        // idle text, because timerLabel then reads "SAFE ✓".
        FamSafeTag(
            text = if (state.timerActive) state.timerLabel else "Timer not running",
            color = if (state.timerActive) Color(0xFF99672C) else slate,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button passes its minutes value to onStartTimer, which SafetyHubScreen binds to
            // startWalkTimer.
            listOf(15, 30).forEach { minutes ->
                OutlinedButton(
                    onClick = { onStartTimer(minutes) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(6.dp),
                ) { Text("$minutes min") }
            }
            // Forwards to onSafeCheckIn, bound to stopWalkTimer, the same call the countdown
            // dialog makes when it is dismissed.
            Button(
                onClick = onSafeCheckIn,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE8F9F2),
                    contentColor = Color(0xFF168565),
                ),
                contentPadding = PaddingValues(6.dp),
            ) { Text("✓ Safe") }
        }
    }
}

/**
 * Renders the content with fixed sample data and no-op callbacks. No view model, lifecycle or
 * permission query is involved.
 */
@Preview(showBackground = true)
@Composable
private fun SafetyHubPreview() {
    MessagingAppTheme {
        SafetyHubContent(
            state = SafetyHubUiState(
                sosActive = true,
                sosStatus = "LAST · 2:14 PM | 12.9 | Sample District | +2",
                timerLabel = "6 min remaining",
                timerActive = true,
                permissions = listOf(
                    PermissionHealthItem("usage", "Usage Stats", "App usage access", PermissionHealthStatus.Ready, "ALLOWED ✓"),
                    PermissionHealthItem("sos", "Hardware SOS", "Accessibility shortcut", PermissionHealthStatus.NeedsAttention, "CHECK ✓"),
                ),
            ),
            onSendSos = {},
            onStartTimer = {},
            onSafeCheckIn = {},
            onPermissionClick = {},
        )
    }
}
