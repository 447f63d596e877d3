/*
 * Renders the Controls tab in two modes. A child gets a fixed list of cards. A guardian gets a
 * child picker, section chips and per-section editors backed by ControlsViewModel. On the guardian
 * path, the child list comes from the caller or from familyChildren. An active child is then
 * chosen, the view model fetches that child's data, and a socket listener merges rule updates.
 * Every rule change goes through approve, which shares the authenticating and authenticationError
 * state across all sections, so only one approval prompt can be pending. RoutinesSection adds a
 * separate RoutinesViewModel and builds its targets from the categories and apps the controls view
 * model already holds.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrelia.messagingapp.recovery.RecoveryRemotePanel
import com.melrelia.messagingapp.tamper.ChildProtectionPanel
import com.melrelia.messagingapp.tamper.GuardianProtectionPanel
import com.melrelia.messagingapp.api.AppCategoryDto
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.api.DeviceCommandDto
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.components.RoutineBuilder
import com.melrelia.messagingapp.components.RoutineTargetOption
import com.melrelia.messagingapp.components.ScreenTimeDashboard
import com.melrelia.messagingapp.components.installedAppIcon
import com.melrelia.messagingapp.routines.RoutineTargetDto
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.amber
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.StatusTone
import com.melrelia.messagingapp.utils.biometricActivity
import com.melrelia.messagingapp.utils.commandStatusNote
import com.melrelia.messagingapp.utils.commandStatusText
import com.melrelia.messagingapp.viewmodels.ControlsViewModel
import com.melrelia.messagingapp.viewmodels.RoutinesViewModel
import io.socket.emitter.Emitter
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** A family member the guardian can manage on the Controls tab. */
data class ControlsMember(val id: String, val name: String)

/**
 * The first entry is the default section. Routing at the when below matches these exact strings,
 * and anything unmatched, including "Apps", falls to the apps branch, so renaming an entry here
 * without renaming it there silently shows the apps list instead.
 */
private val CONTROL_SECTIONS = listOf("Apps", "Screen time", "Device", "Routines", "Websites")

/**
 * Asks for biometric or screen-lock approval, then runs [action]. A request already waiting for
 * approval ignores further taps.
 */
internal fun approve(
    biometric: BiometricHelper,
    authenticating: MutableState<Boolean>,
    authenticationError: MutableState<String?>,
    action: () -> Unit,
) {
    /**
     * The flag is shared by every caller, so one pending prompt blocks approvals from all sections
     * until onError or onApproved clears it; setting it before authenticate is what makes a second
     * tap return here.
     */
    if (authenticating.value) return
    authenticating.value = true
    /**
     * Clears the previous failure so the error line shown above the sections disappears while a
     * new prompt is pending.
     */
    authenticationError.value = null
    /**
     * Both callbacks reset the flag first; action runs only from onApproved, so an error leaves
     * the rule unchanged and only records the message.
     */
    biometric.authenticate(
        onError = { message ->
            authenticating.value = false
            authenticationError.value = message
        },
        onApproved = {
            authenticating.value = false
            action()
        },
    )
}

/**
 * The Controls tab. A guardian picks a child and manages that child's apps, screen time, device
 * restrictions and routines; a child sees their own limits, extra time and today's routine.
 */
@Composable
fun ControlsScreen(
    role: ShellPersona,
    selectedId: String?,
    viewModel: ControlsViewModel?,
    members: List<ControlsMember> = emptyList(),
    onChildSelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The child path returns early, so none of the guardian state, effects or socket listener
    // below is created, and selectedId, viewModel and members are not used.
    if (role == ShellPersona.Child) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = `ComposableSingletons$ControlsScreenKt`.screenTimeLeftCard)
            item(content = `ComposableSingletons$ControlsScreenKt`.extraTimeGrantsCard)
            item(content = `ComposableSingletons$ControlsScreenKt`.todayRoutineCard)
            item { ChildProtectionPanel() }
        }
        return
    }

    val context = LocalContext.current
    // Read once when first composed; remember has no keys, so a later change to the stored token
    // is not seen until this screen leaves composition.
    val token = remember { SessionManager.getToken(context) }
    // The shell may not know the family; the linked children are then read from the contacts.
    var linked by remember { mutableStateOf<List<ControlsMember>>(emptyList()) }
    var linkError by remember { mutableStateOf<String?>(null) }
    var linkAttempt by remember { mutableStateOf(0) }
    // Keyed on members.isEmpty() rather than the list, so the effect restarts only when the
    // caller's list switches between empty and non-empty, or when the retry button increments
    // linkAttempt; with a null token nothing is fetched and linked stays empty.
    LaunchedEffect(members.isEmpty(), token, linkAttempt) {
        if (members.isEmpty() && token != null) {
            linkError = null
            try {
                linked = familyChildren(token)
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation (a key change or leaving composition) from being
                // reported as a load failure.
                throw e
            } catch (e: Exception) {
                // Any other failure, including the status check in familyChildren, keeps the
                // previous linked list and only sets the message.
                linkError = "Couldn't load your family's children."
            }
        }
    }
    // A non-empty list from the caller always wins; fetched children are used only when the caller
    // passed none.
    val children = members.ifEmpty { linked }
    // selectedId is kept if it names a known child or if no children are known yet, otherwise the
    // first child is used. Example: children [a, b] with selectedId "c" gives "a"; no children
    // with "c" gives "c"; no children with null gives null.
    val activeChildId = selectedId?.takeIf { id -> children.isEmpty() || children.any { it.id == id } }
        ?: children.firstOrNull()?.id

    // Saveable so the chosen section survives configuration changes; the search query below is
    // kept the same way.
    val section = rememberSaveable { mutableStateOf(CONTROL_SECTIONS.first()) }
    val authenticating = remember { mutableStateOf(false) }
    val authenticationError = remember { mutableStateOf<String?>(null) }
    val activity = context.biometricActivity()
    // A helper exists only when the context resolves to an activity; a null helper makes every
    // editor read-only, as checked in the apps list, the category editor and the device section.
    val biometric = remember(activity) { activity?.let { BiometricHelper(it) } }

    // A guardian's own rule changes made elsewhere arrive over the socket and update the list.
    val currentUserId = remember { SessionManager.getUserId(context) }
    // Registered once per view model and user pair and removed on dispose, so recomposition never
    // stacks listeners; if the socket is null when the effect starts, nothing is attached until a
    // key changes.
    DisposableEffect(viewModel, currentUserId) {
        val socket = SocketManager.socket
        val listener = Emitter.Listener { args ->
            Handler(Looper.getMainLooper()).post {
                if (viewModel != null && currentUserId != null) {
                    onAppsLimitsUpdate(args, viewModel, currentUserId, context)
                }
            }
        }
        socket?.on("apps:limits_update", listener)
        onDispose { socket?.off("apps:limits_update", listener) }
    }

    // Restarts on each child switch and issues all six fetches for the new child; it does nothing
    // while no child or view model exists.
    LaunchedEffect(activeChildId, viewModel) {
        val child = activeChildId ?: return@LaunchedEffect
        viewModel ?: return@LaunchedEffect
        viewModel.fetchAppsForChild(child)
        viewModel.fetchCategories(child)
        viewModel.fetchDeviceRestrictions(child)
        viewModel.fetchScreenTime(child)
        viewModel.fetchDailyDigest(child)
        viewModel.fetchCommandStatus(child)
    }

    val query = rememberSaveable { mutableStateOf("") }
    // Flows are collected here because appsSection is a list-scope builder, not a composable; a
    // null view model yields empty lists, false flags and no error.
    val apps = AppsState(
        rules = viewModel?.apps?.collectAsState()?.value.orEmpty(),
        loading = viewModel?.loading?.collectAsState()?.value == true,
        error = viewModel?.error?.collectAsState()?.value,
        categories = viewModel?.categories?.collectAsState()?.value.orEmpty(),
        managementBusy = viewModel?.managementBusy?.collectAsState()?.value == true,
        updating = viewModel?.updatingPackages?.collectAsState()?.value.orEmpty(),
    )
    val childItems = ControlsScreenChildItems4(children, activeChildId, onChildSelected)
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("controls_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = children.size,
                    key = ControlsScreenChildItems2({ it.id }, children),
                    contentType = ControlsScreenChildItems3(ControlsScreenChildItems1, children),
                ) { i -> childItems(this, i) }
            }
        }
        // Without a child or view model only the picker and one status line appear. The retry
        // variant shows only when the contacts fetch failed and no child is known. Otherwise the
        // invite hint shows, even when children exist but the view model is null.
        if (activeChildId == null || viewModel == null) {
            item {
                val message = linkError
                if (message != null && children.isEmpty()) {
                    FamSafeStatus(message, isError = true, onRetry = { linkAttempt++ })
                } else {
                    FamSafeStatus(
                        "No child is linked to your family yet. Invite a child to manage their phone here.",
                        ok = false,
                    )
                }
            }
            return@LazyColumn
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(CONTROL_SECTIONS.size) { i -> SectionFilterChipItem(CONTROL_SECTIONS, section, i) }
            }
        }
        // The approval error is shared, so it appears above whichever section is open, regardless
        // of where the prompt started.
        authenticationError.value?.let { message -> item { FamSafeStatus(message, isError = true) } }
        when (section.value) {
            "Screen time" -> {
                item { ScreenTimeSection(viewModel, activeChildId, context) }
                // Extra time, websites and routines all need the session token; without one these
                // items are absent or empty.
                if (token != null) item(key = "extra_time") { ExtraTimeGuardianSection(token, activeChildId) }
            }
            "Device" -> {
                item { DeviceSection(viewModel, activeChildId, biometric, authenticating, authenticationError) }
                item {
                    // When no biometric helper exists, the panel's action is dropped without
                    // running.
                    GuardianProtectionPanel(activeChildId) { action ->
                        biometric?.let { approve(it, authenticating, authenticationError, action) }
                    }
                }
                // Falls back to "your child" when the active id is not in the list, which happens
                // while a kept selectedId has no loaded children.
                item { RecoveryRemotePanel(activeChildId, children.firstOrNull { it.id == activeChildId }?.name ?: "your child") }
            }
            "Websites" -> item { if (token != null) GuardianWebSection(token, activeChildId) }
            "Routines" -> item {
                if (token != null) {
                    RoutinesSection(token, activeChildId, children, viewModel, onChildSelected)
                }
            }
            else -> appsSection(viewModel, activeChildId, apps, query, biometric, authenticating, authenticationError)
        }
    }
}

/**
 * Adds the search field, a status block and one row per app matching the query. The filter is
 * recomputed whenever the LazyColumn content rebuilds, so typing narrows the rows immediately.
 */
private fun LazyListScope.appsSection(
    viewModel: ControlsViewModel,
    activeChildId: String,
    apps: AppsState,
    query: MutableState<String>,
    biometric: BiometricHelper?,
    authenticating: MutableState<Boolean>,
    authenticationError: MutableState<String?>,
) {
    item(key = "apps_search") {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = `ComposableSingletons$ControlsScreenKt`.appSearchPlaceholder,
            leadingIcon = `ComposableSingletons$ControlsScreenKt`.searchIcon,
            shape = RoundedCornerShape(14.dp),
        )
    }
    item(key = "apps_status") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Retry refetches only the app list, not the categories.
            apps.error?.let { FamSafeStatus(it, isError = true, onRetry = { viewModel.fetchAppsForChild(activeChildId) }) }
            if (biometric == null) {
                FamSafeStatus("Approving changes needs this phone's screen lock; rules can be viewed only.", ok = false)
            }
            AppCategoriesEditor(
                categories = apps.categories,
                enabled = biometric != null && !apps.loading && !apps.managementBusy && !authenticating.value,
                onAdd = { name ->
                    biometric?.let { approve(it, authenticating, authenticationError) { viewModel.addCategory(activeChildId, name) } }
                },
                onToggle = { category ->
                    biometric?.let {
                        approve(it, authenticating, authenticationError) {
                            // Sends the inverse of the category's current blocked state, so each
                            // approved tap flips it.
                            viewModel.editCategory(activeChildId, category, blocked = !category.is_blocked)
                        }
                    }
                },
                onDelete = { category ->
                    biometric?.let {
                        approve(it, authenticating, authenticationError) { viewModel.deleteCategory(activeChildId, category.id) }
                    }
                },
            )
            // The progress bar shows only on a first load with no rules; a reload keeps the
            // existing rows without a bar. The empty message needs not loading, no rules and no
            // error.
            if (apps.loading && apps.rules.isEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt)
            } else if (!apps.loading && apps.rules.isEmpty() && apps.error == null) {
                Text("No apps reported by this phone yet.", color = slate, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Trimmed, case-insensitive match on package name or app name; a null app name never matches.
    // Example: " Chat " matches package "org.sample.chatapp".
    val needle = query.value.trim()
    val shown = apps.rules.filter {
        needle.isEmpty() || it.package_name.contains(needle, ignoreCase = true) ||
            it.app_name?.contains(needle, ignoreCase = true) == true
    }
    // Read-only mode: disabled cards with a no-op callback, keyed by package name, and no approval
    // wiring.
    if (biometric == null) {
        shown.forEach { app ->
            item(key = app.package_name) { ControlledAppCard(app, parent = true, enabled = false, onAuthenticate = {}) }
        }
        return
    }
    val rows = ControlsScreenItems4(
        shown, true, apps.loading, apps.managementBusy, apps.updating, activeChildId,
        authenticating, authenticationError, biometric, viewModel, apps.categories,
    )
    items(
        count = shown.size,
        key = ControlsScreenItems2({ it.package_name }, shown),
        contentType = ControlsScreenItems3(ControlsScreenItems1, shown),
    ) { i -> rows(this, i) }
}

/** The app inventory of the selected child, read once per composition. */
private class AppsState(
    val rules: List<AppRuleDto>,
    val loading: Boolean,
    val error: String?,
    val categories: List<AppCategoryDto>,
    val managementBusy: Boolean,
    val updating: Set<String>,
)

/** One app's rule: its name, what limits it, and for a guardian the block switch. */
@Composable
internal fun ControlledAppCard(
    app: AppRuleDto,
    parent: Boolean,
    enabled: Boolean,
    onAuthenticate: () -> Unit,
) {
    /**
     * Subtitle example: no category and a daily limit of 30 gives "Uncategorized · limit 30 min";
     * without a limit only "Uncategorized" shows.
     */
    FamSafeCard(padding = 12.dp, spacing = 4.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(app.app_name ?: app.package_name, color = obsidian, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(
                        app.category ?: "Uncategorized",
                        app.dailyLimit?.let { "limit $it min" },
                    ).joinToString(" · "),
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when {
                // Order matters: a category block hides the switch, so a guardian cannot toggle an
                // app its category blocks; children only see the tags.
                app.category_blocked -> FamSafeTag("Blocked by category", coral)
                // The new checked value is ignored; the switch keeps showing app.is_blocked until
                // the rule list changes after approval.
                parent -> Switch(
                    checked = app.is_blocked,
                    onCheckedChange = { onAuthenticate() },
                    enabled = enabled,
                    modifier = Modifier.testTag("block_${app.package_name}"),
                )
                app.is_blocked -> FamSafeTag("Blocked", coral)
                else -> FamSafeTag("Allowed", emerald)
            }
        }
    }
}

/**
 * Screen time shows only when the stored pair belongs to the active child, so after a switch the
 * dashboard gets null rather than the previous child's data. The digest follows the same child
 * check, with loading taking precedence over an error; a digest without summary text shows
 * nothing.
 */
@Composable
private fun ScreenTimeSection(viewModel: ControlsViewModel, activeChildId: String, context: Context) {
    val screenTime by viewModel.screenTime.collectAsState()
    val loading by viewModel.screenTimeLoading.collectAsState()
    val error by viewModel.screenTimeError.collectAsState()
    val digest by viewModel.dailyDigest.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTimeDashboard(
            response = screenTime?.takeIf { it.first == activeChildId }?.second,
            isLoading = loading,
            statusMessage = error,
            onRetry = { viewModel.fetchScreenTime(activeChildId) },
            iconLoader = { installedAppIcon(context, it) },
        )
        if (digest.childId == activeChildId) {
            when {
                digest.loading -> FamSafeStatus("Loading the daily briefing…")
                digest.error != null -> FamSafeStatus(
                    digest.error.orEmpty(),
                    isError = true,
                    onRetry = { viewModel.fetchDailyDigest(activeChildId) },
                )
                else -> digest.digest?.summary_text?.let { summary ->
                    FamSafeCard {
                        Text("Daily briefing", color = obsidian, fontWeight = FontWeight.Bold)
                        Text(summary, color = slate, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Rules are used only when the view model's owner id equals the active child. An error line shows
 * even with no rules. With no rules the card returns after an optional progress bar.
 */
@Composable
private fun DeviceSection(
    viewModel: ControlsViewModel,
    activeChildId: String,
    biometric: BiometricHelper?,
    authenticating: MutableState<Boolean>,
    authenticationError: MutableState<String?>,
) {
    val restrictions by viewModel.deviceRestrictions.collectAsState()
    val owner by viewModel.restrictionsChildId.collectAsState()
    val loading by viewModel.restrictionsLoading.collectAsState()
    val saving by viewModel.savingRestrictions.collectAsState()
    val error by viewModel.restrictionsError.collectAsState()
    val status by viewModel.commandStatus.collectAsState()
    val rules = restrictions?.takeIf { owner == activeChildId }
    FamSafeCard {
        Text("This phone", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        error?.let { FamSafeStatus(it, isError = true, onRetry = { viewModel.fetchDeviceRestrictions(activeChildId) }) }
        if (rules == null) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt)
            return@FamSafeCard
        }
        // Edits are locked during loading, saving or a pending prompt, and always without a
        // biometric helper.
        val enabled = biometric != null && !loading && !saving && !authenticating.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Lock phone now", color = obsidian, fontWeight = FontWeight.SemiBold)
                Text("Calls and emergency access keep working.", color = slate, style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = rules.is_manually_locked,
                onCheckedChange = { locked ->
                    biometric?.let {
                        approve(it, authenticating, authenticationError) {
                            // Sends the new lock value with the saved minutes; an unsaved edit in
                            // the minutes field is not included.
                            viewModel.updateDeviceRestrictions(activeChildId, locked, rules.daily_screen_time_minutes)
                        }
                    }
                },
                enabled = enabled,
                modifier = Modifier.testTag("lock_device"),
            )
        }
        // Keyed by child and saved minutes, so the text resets to the saved value when either
        // changes, discarding an unsaved edit.
        var limit by remember(activeChildId, rules.daily_screen_time_minutes) {
            mutableStateOf(rules.daily_screen_time_minutes?.toString().orEmpty())
        }
        val value = limit.toIntOrNull()
        // Blank or 0 to 1440 is accepted. Input keeps only digits and at most four of them: typing
        // "12a345" yields "1234", which is invalid and disables Save; "0090" parses to 90 and is
        // valid.
        val valid = limit.isEmpty() || (value != null && value in 0..1440)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = limit,
                onValueChange = { limit = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                enabled = enabled,
                isError = !valid,
                label = { Text("Daily screen time (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            FamSafePrimaryButton(
                "Save",
                {
                    biometric?.let {
                        approve(it, authenticating, authenticationError) {
                            // Blank text sends null and "0" sends 0; the current lock state is
                            // passed through unchanged.
                            viewModel.updateDeviceRestrictions(activeChildId, rules.is_manually_locked, limit.toIntOrNull())
                        }
                    }
                },
                Modifier.heightIn(min = 48.dp),
                enabled = enabled && valid,
            )
        }
        Text("Blank or 0: no daily limit", color = slate, style = MaterialTheme.typography.bodySmall)
        // Bedtime appears only when both ends are set.
        if (rules.bedtime_start != null && rules.bedtime_end != null) {
            Text("Bedtime ${rules.bedtime_start} – ${rules.bedtime_end}", color = obsidian)
        }
        // Command status shows only for the active child; commandStatusText supplies the label and
        // tone, and toneColor maps the tone to a theme color.
        status?.takeIf { it.first == activeChildId }?.second?.let { command ->
            val (text, tone) = commandStatusText(command.latest)
            FamSafeTag(text, toneColor(tone))
            commandStatusNote(command.latest, command.last_applied)?.let {
                Text(it, color = slate, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Exhaustive mapping over StatusTone; adding a tone requires a branch here.
 */
private fun toneColor(tone: StatusTone) = when (tone) {
    StatusTone.Good -> emerald
    StatusTone.Problem -> coral
    StatusTone.Waiting -> amber
    StatusTone.Neutral -> slate
}

/**
 * The "routines" key yields one RoutinesViewModel per owner, and its initializer captures the
 * token only at first creation. A load runs only when the stored child differs, so reopening the
 * section for the same child keeps an unsaved draft. A loading card or, with nothing saved, only
 * an error is shown.
 */
@Composable
private fun RoutinesSection(
    token: String,
    activeChildId: String,
    children: List<ControlsMember>,
    controls: ControlsViewModel,
    onChildSelected: (String) -> Unit,
) {
    val routines: RoutinesViewModel = viewModel(
        key = "routines",
        initializer = { RoutinesViewModel(token = token, categoriesFor = { child -> loadAppCategories(token, child) }) },
    )
    val state by routines.state.collectAsState()
    val categories by controls.categories.collectAsState()
    val apps by controls.apps.collectAsState()
    LaunchedEffect(activeChildId) {
        if (routines.state.value.childId != activeChildId) routines.load(activeChildId)
    }
    if (state.loading) {
        FamSafeCard(content = `ComposableSingletons$ControlsScreenKt`.loadingRoutinesContent)
        return
    }
    if (state.saved == null) {
        state.error?.let { FamSafeStatus(it, isError = true, onRetry = { routines.load(activeChildId) }) }
        return
    }
    // Targets are rebuilt only when categories or apps change.
    val targets = remember(categories, apps) { routineTargets(categories, apps) }
    // Local checks resolve a category id to its apps' package names by case-insensitive id
    // comparison; they are merged with server issues and de-duplicated.
    val issues = remember(state.draft, state.timezone, apps) {
        routines.localIssues { id -> apps.filter { it.category_id.equals(id, ignoreCase = true) }.map { it.package_name }.toSet() }
    }
    var copying by remember { mutableStateOf(false) }
    RoutineBuilder(
        routines = state.draft,
        dto = state.selected,
        targets = targets,
        issues = (issues + state.issues).distinct(),
        dirty = state.dirty,
        saving = state.saving,
        statusTag = state.saved?.command?.let {
            // The saved command is wrapped in a DeviceCommandDto so the same status text logic as
            // the device section applies.
            commandStatusText(DeviceCommandDto(it.id, it.state, applied_at = it.applied_at, failure_code = it.failure_code))
        },
        notice = state.copyNotice,
        warning = state.error,
        canCopy = children.size > 1,
        onSelect = routines::select,
        onAddRoutine = { template -> routines.addRoutine(template, categories.map { it.id to it.name }) },
        onUpdateRoutine = routines::updateRoutine,
        onDeleteRoutine = routines::deleteRoutine,
        onUpsertAction = routines::upsertAction,
        onDuplicateAction = routines::duplicateAction,
        onDeleteAction = routines::deleteAction,
        onSave = routines::save,
        onDiscard = routines::discard,
        onCopy = { copying = true },
    )
    // The chosen target is remembered inside this block, so it resets each time the dialog opens.
    // Confirm stays disabled until a sibling is picked. prepareCopy receives the chosen child and
    // source name, and its callback switches the selection to that child.
    if (copying) {
        // Typed as a list of Any, so each item is cast back to ControlsMember for its key and row.
        val siblings: List<Any?> = children.filter { it.id != activeChildId }
        var target by remember { mutableStateOf<ControlsMember?>(null) }
        val source = children.firstOrNull { it.id == activeChildId }?.name ?: "this child"
        AlertDialog(
            onDismissRequest = { copying = false },
            title = `ComposableSingletons$ControlsScreenKt`.copyRoutinesDialogTitle,
            text = {
                LazyColumn {
                    items(
                        count = siblings.size,
                        key = ControlsScreenDetailItems2({ (it as ControlsMember).id }, siblings),
                        contentType = ControlsScreenDetailItems3(ControlsScreenDetailItems1, siblings),
                    ) { i ->
                        val member = siblings[i] as ControlsMember
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(selected = target == member, onClick = { target = member }, role = Role.RadioButton)
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = target == member, onClick = null)
                            Text(member.name, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = target != null,
                    onClick = {
                        val chosen = target ?: return@TextButton
                        copying = false
                        routines.prepareCopy(chosen.id, chosen.name, source) { onChildSelected(chosen.id) }
                    },
                    content = `ComposableSingletons$ControlsScreenKt`.copyForReviewButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { copying = false }, content = `ComposableSingletons$ControlsScreenKt`.cancelButtonLabel)
            },
        )
    }
}

/** What a routine event can govern: each family category, then each reported app. */
private fun routineTargets(categories: List<AppCategoryDto>, apps: List<AppRuleDto>): List<RoutineTargetOption> =
    categories.map {
        // Categories come first, each labelled "Category". Each app follows as a single-package
        // target, showing its name or package and its package as detail.
        RoutineTargetOption(RoutineTargetDto(type = "category", category_id = it.id, name = it.name), it.name, "Category")
    } + apps.map {
        RoutineTargetOption(
            RoutineTargetDto(type = "apps", packages = listOf(it.package_name), label = it.app_name),
            it.app_name ?: it.package_name,
            it.package_name,
        )
    }

/** The children paired with this guardian's family. */
private suspend fun familyChildren(token: String): List<ControlsMember> = run {
    // A Retrofit client is built on every call, using the shared AuthHttp client and the
    // configured base URL.
    val api = Retrofit.Builder()
        .client(AuthHttp.base)
        .baseUrl(AppConfig.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(InvitationApi::class.java)
    // Strips an existing "Bearer " prefix before adding one, so "abc" and "Bearer abc" both send
    // "Bearer abc". A non-2xx response throws from check and is reported by the caller. A null
    // body becomes an empty list. Only contacts that are paired family and not adult family are
    // kept.
    api.contacts("Bearer ${token.removePrefix("Bearer ")}")
        .also { check(it.isSuccessful) { "Contacts request returned ${it.code()}" } }
        .body().orEmpty()
        .filter { it.paired_family && !it.adult_family }
        .map { ControlsMember(it.id, it.username) }
}
