/*
 * Renders the Radar map from SharedMapViewModel state: member pins, Safe Zone circles, and an
 * optional 24-hour trail with playback. Overlays on top of the map hold member chips, status
 * cards, zoom and action buttons, the member sheet and the trail panel. A lifecycle binding starts
 * and stops the model's updates, a broadcast receiver tracks whether location services are on, and
 * a Ref holder lets helpers and disposers reach the current camera state. The trail state is
 * shared by several effects: loading through HistoryTrailSync, extending with live positions, and
 * timed playback. Parents also get Safe Zone creation, listing and deletion through dialogs.
 */
package com.melrelia.messagingapp.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.api.SafeZoneDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.lime
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.GeofenceManager
import com.melrelia.messagingapp.utils.LocationTrackingEligibility
import com.melrelia.messagingapp.utils.MapUiLifecycleBinding
import com.melrelia.messagingapp.utils.awaitResult
import com.melrelia.messagingapp.viewmodels.ContactActionsViewModel
import com.melrelia.messagingapp.viewmodels.SharedMapViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Playback advances one trail point per step. For example, a trail with 51 points takes 50 steps,
 * which is 20 seconds.
 */
private const val PLAYBACK_STEP_MS = 400L

/**
 * The Radar tab: family members on the map with battery and freshness, Safe Zones, a member sheet
 * with GPS ping, SOS and the 24-hour trail, and, for guardians, creating and deleting Safe Zones.
 * Where the map renderer is unavailable the screen's own layers still show.
 */
@Composable
fun LocationMapScreen(
    token: String,
    userId: String,
    userRole: String?,
    apiService: AuthApiService,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    // Visible means STARTED or RESUMED. The value is a key of the trail effect, so a change in
    // visibility restarts that effect.
    val visible = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    val scope = rememberCoroutineScope()
    // Strips a leading "Bearer " and surrounding whitespace, so "Bearer abc " becomes "abc". Calls
    // that need the header add the prefix back.
    val cleanToken = remember(token) { token.removePrefix("Bearer ").trim() }
    // A null role, or a role that does not map to Parent, gives the member view.
    val isParent = userRole?.let { shellPersonaForRole(it) } == ShellPersona.Parent
    // The key includes the user id, so switching accounts gets a separate model.
    val viewModel: SharedMapViewModel = viewModel(key = "radar:$userId")

    // Runs again when the token or the user changes.
    LaunchedEffect(token, userId) { viewModel.initializeData(token, context) }
    // The view model polls and listens only while this screen is at least started.
    DisposableEffect(lifecycle, viewModel) {
        // BindingDisposer is the effect's dispose result, so the binding is released when the
        // screen leaves composition or when the lifecycle or the model changes.
        BindingDisposer(MapUiLifecycleBinding.bind(lifecycle, UiVisibilityBinding(viewModel)))
    }

    // A stable holder lets suspend helpers and the disposer below read the current camera state.
    // It is reassigned on every recomposition.
    val cameraPositionState = remember { Ref.ObjectRef<CameraPositionState>() }
    // The initializer runs only when the camera state is first created. Without a saved camera it
    // starts at 0,0 with zoom 2.
    cameraPositionState.element = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(
            LatLng(viewModel.savedCameraLat ?: 0.0, viewModel.savedCameraLng ?: 0.0),
            viewModel.savedCameraZoom ?: 2f,
        )
    }
    // Ties the model to the camera holder for as long as this composition lasts. It is disposed
    // when the model changes or the screen leaves.
    DisposableEffect(viewModel) { SavedCameraDisposer(viewModel, cameraPositionState) }

    val locationManager = remember { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    // Seeded from the current setting, then updated by the receiver registered below.
    val isLocationEnabled = remember { mutableStateOf(locationManager.isLocationEnabled) }
    // The receiver listens for provider changes. It is registered as not exported, so other apps
    // cannot deliver broadcasts to it.
    DisposableEffect(context) {
        val receiver = LocationProvidersReceiver(locationManager, isLocationEnabled)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Returned as the dispose result, with the context and receiver it needs to undo the
        // registration.
        ReceiverDisposer(this, context, receiver)
    }

    // Checked once when first composed. After that it changes only through the launcher result.
    val hasPermission = remember { mutableStateOf(locationGranted(context)) }
    // Any single grant counts, so coarse-only access sets it true, which matches locationGranted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> hasPermission.value = result.values.any { it } }
    // A member who shares their location starts sharing from here once the device allows it.
    LaunchedEffect(hasPermission.value, isLocationEnabled.value, isParent) {
        // Parents never resume tracking here. Members resume only with permission and location
        // services on, and the effect runs again when any of the three keys changes.
        if (!isParent && hasPermission.value && isLocationEnabled.value) {
            LocationTrackingEligibility.resumeFromForeground(context, GeofenceManager.hasPermissions(context))
        }
    }

    // Sorted case-insensitively by username on every recomposition, so chip order and the first
    // member used for centring are alphabetical.
    val members = viewModel.familyLocations.values.sortedBy { it.username.lowercase() }
    // The selection is stored as an id. It resolves to null if that member's entry disappears,
    // which hides the sheet.
    val selected = viewModel.selectedFamilyMemberId?.let { viewModel.familyLocations[it] }
    val onSelect: (LocationDto) -> Unit = remember(viewModel) {
        { member -> viewModel.selectedFamilyMemberId = member.userId }
    }
    val zones = viewModel.safeZones.toList()

    // The first battery reading seen for each member this visit, for the trend on the pins.
    val firstBattery = remember { mutableMapOf<String, Int>() }
    // A battery value outside 0..100 is treated as missing. The first valid reading per member is
    // kept for as long as this screen stays composed. For example, a first reading of 80 and a
    // current one of 65 give a delta of -15.0.
    val details = members.associate { member ->
        val level = member.batteryLevel?.takeIf { it in 0..100 }
        val first = level?.let { firstBattery.getOrPut(member.userId) { it } }
        member.userId to RadarMemberTelemetry(
            batteryTrendDelta = if (level != null && first != null) (level - first).toDouble() else null,
        )
    }
    // Details are re-keyed by username, so two members with the same username share one entry, the
    // last one associated.
    val presentation = RadarMarkerPresentation(
        selectedName = selected?.username,
        detailsByName = members.associate { it.username to (details[it.userId] ?: RadarMemberTelemetry()) },
    )

    // Camera moves wait for the map: without a loaded map there is no camera to move.
    var mapLoaded by remember { mutableStateOf(false) }
    // Starts as true when a saved camera exists, so the automatic centring below happens only when
    // there is no saved position.
    var centred by remember { mutableStateOf(viewModel.savedCameraLat != null) }
    // Waits until both members exist and the map has loaded. It then centres once on the
    // alphabetically first member.
    LaunchedEffect(members.isNotEmpty(), mapLoaded) {
        val first = members.firstOrNull()?.takeIf { mapLoaded } ?: return@LaunchedEffect
        if (!centred) {
            centred = true
            animateToLocation(cameraPositionState, first)
        }
    }
    // Animates to the selected member whenever the selection changes or the map finishes loading.
    LaunchedEffect(selected?.userId, mapLoaded) {
        selected?.takeIf { mapLoaded }?.let { animateToSelectedLocation(cameraPositionState, it) }
    }

    // Trail of the last 24 hours for one member, reloaded while the screen is visible.
    var trailMemberId by remember { mutableStateOf<String?>(null) }
    var trailLoad by remember { mutableStateOf<TrailLoad>(TrailLoad.Idle) }
    var trailShownFor by remember { mutableStateOf<String?>(null) }
    // Int.MAX_VALUE stands for the end of the trail. The lookup below clamps it to the last point.
    var trailIndex by remember { mutableIntStateOf(Int.MAX_VALUE) }
    var playing by remember { mutableStateOf(false) }
    // Incrementing this restarts the load effect even when the member is the same, which is how
    // retry and reopening work.
    var trailAttempt by remember { mutableIntStateOf(0) }
    // Runs again when the member, the attempt or the visibility changes. A running fetch is
    // cancelled when any of them changes.
    LaunchedEffect(trailMemberId, trailAttempt, visible) {
        val memberId = trailMemberId ?: return@LaunchedEffect
        // The state shown while fetching is chosen from the previous load, the member currently
        // shown and the requested member.
        trailLoad = HistoryTrailSync.startState(trailLoad, trailShownFor, memberId)
        // Each result is merged into the current load, and the member it belongs to is recorded so
        // that the live extension below can match it.
        HistoryTrailSync.run(
            visible = visible,
            fetch = { loadTrail(apiService, cleanToken, memberId) },
            apply = { result ->
                trailLoad = HistoryTrailSync.merge(trailLoad, result)
                trailShownFor = memberId
            },
        )
    }
    // A live position of the trailed member extends the loaded trail between reloads.
    val trailedLive = trailMemberId?.let { viewModel.familyLocations[it] }
    // Keyed by the trailed member's live timestamp, so each new live fix runs this once.
    LaunchedEffect(trailedLive?.updatedAt) {
        val live = trailedLive ?: return@LaunchedEffect
        // Only a loaded trail is extended. A trail that is idle, loading or failed is left alone.
        val loaded = trailLoad as? TrailLoad.Loaded ?: return@LaunchedEffect
        // Skips a trail that is still showing another member, for example right after switching
        // members.
        if (trailShownFor != live.userId) return@LaunchedEffect
        val appended = Breadcrumbs.append(loaded.trail, live.latitude, live.longitude, live.updatedAt, System.currentTimeMillis())
        // append returns the same instance when it adds nothing. The identity check then avoids a
        // state write that would restart playback, which is keyed on the trail.
        if (appended !== loaded.trail) trailLoad = TrailLoad.Loaded(appended)
    }
    val trail = (trailLoad as? TrailLoad.Loaded)?.trail
    // A new trail, or a change to the playing flag, restarts the loop from the current index.
    LaunchedEffect(playing, trail) {
        val points = trail?.points ?: return@LaunchedEffect
        if (!playing) return@LaunchedEffect
        // Playing from the end starts over at the first point.
        if (trailIndex >= points.lastIndex) trailIndex = 0
        // Each step waits and then advances. Setting playing to false, a new trail or leaving the
        // screen cancels the loop at the delay.
        while (trailIndex < points.lastIndex) {
            delay(PLAYBACK_STEP_MS)
            trailIndex += 1
        }
        // Reached only after the last point, so playback stops by itself at the end.
        playing = false
    }
    // The index is clamped, so Int.MAX_VALUE shows the last point and an empty trail shows no
    // marker.
    val trailPoint = trail?.points?.takeIf { it.isNotEmpty() }?.let { it[trailIndex.coerceIn(0, it.lastIndex)] }
    // Fixed for each trailLoad, so the relative time labels do not change on every recomposition.
    val now = remember(trailLoad) { System.currentTimeMillis() }
    // Resets all trail state to its starting values, so reopening a trail begins a fresh load with
    // the position at the end.
    val closeTrail = {
        trailMemberId = null
        trailShownFor = null
        trailLoad = TrailLoad.Idle
        trailIndex = Int.MAX_VALUE
        playing = false
    }

    var showAddZone by remember { mutableStateOf(false) }
    var showManageZones by remember { mutableStateOf(false) }
    var selectedZone by remember { mutableStateOf<SafeZoneDto?>(null) }
    var profileMemberId by remember { mutableStateOf<String?>(null) }
    // Holds the friends list, which is loaded only for parents and passed into Safe Zone saving.
    val pairedContacts = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    LaunchedEffect(cleanToken, isParent) {
        if (!isParent) return@LaunchedEffect
        val response = runCatching {
            withContext(Dispatchers.IO) { apiService.getFriends("Bearer $cleanToken") }
        }.getOrNull()
        // A failed or unsuccessful call leaves the list unchanged, and a null body gives an empty
        // list.
        if (response?.isSuccessful == true) pairedContacts.value = response.body().orEmpty()
    }

    Box(modifier = modifier.fillMaxSize()) {
        // A tap on empty map area clears the selected zone card.
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState.element,
            uiSettings = MapUiSettings(zoomControlsEnabled = false, myLocationButtonEnabled = false),
            onMapClick = { selectedZone = null },
            onMapLoaded = { mapLoaded = true },
        ) {
            zones.forEach { zone ->
                key(zone.id) {
                    // Circles are clickable only for parents, so only parents can open the zone
                    // card with its delete button.
                    Circle(
                        center = LatLng(zone.latitude, zone.longitude),
                        radius = zone.radius,
                        fillColor = cobalt.copy(alpha = 0.12f),
                        strokeColor = cobalt,
                        strokeWidth = 3f,
                        clickable = isParent,
                        onClick = { selectedZone = zone },
                    )
                }
            }
            // Segments with a single point are skipped, because a line needs at least two points.
            trail?.segments?.forEach { segment ->
                if (segment.size > 1) {
                    Polyline(points = segment.map { LatLng(it.latitude, it.longitude) }, color = cobalt, width = 8f)
                }
            }
            // Marks the scrubbed or played position with its relative time, drawn above the member
            // pins.
            trailPoint?.let { point ->
                MarkerComposable(
                    point,
                    state = rememberUpdatedMarkerState(LatLng(point.latitude, point.longitude)),
                    zIndex = 3f,
                ) {
                    HistoryPointChip(Breadcrumbs.label(point.time, now))
                }
            }
            members.forEach { member ->
                key(member.userId) {
                    val telemetry = presentation.detailsByName[member.username]
                    val avatar = viewModel.avatarBitmaps[member.userId]
                    val isSelected = presentation.selectedName == member.username
                    // Members count as outside only when zones exist and the member is in none of
                    // them. With no zones, no member is flagged.
                    val zoneOut = zones.isNotEmpty() && zones.none { inside(member, it) }
                    // The alert needs a battery level of 0..10 and charging not reported as true,
                    // so 8% with an unknown charging state raises it.
                    val alert = member.batteryLevel?.let { it in 0..10 } == true && member.isCharging != true
                    val select = remember(onSelect, member) { MemberSelectAction(onSelect, member) }
                    // The leading arguments are the keys that make the marker redraw its content,
                    // with a missing battery level keyed as -1. Returning false from onClick
                    // leaves the map's default marker handling in place after selecting.
                    MarkerComposable(
                        member.userId, member.updatedAt, member.batteryLevel ?: -1, avatar != null,
                        telemetry ?: RadarMemberTelemetry(), zoneOut, alert,
                        state = rememberUpdatedMarkerState(LatLng(member.latitude, member.longitude)),
                        title = member.username,
                        zIndex = if (isSelected) 2f else 1f,
                        onClick = {
                            select()
                            false
                        },
                    ) {
                        RadarMemberPin(
                            name = member.username,
                            photoUrl = member.profile_picture_url,
                            batteryPct = member.batteryLevel,
                            isZoneOut = zoneOut,
                            lastUpdatedMs = member.updatedAt,
                            isAlert = alert,
                            telemetry = telemetry,
                            avatar = avatar?.asImageBitmap(),
                        )
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows the member chips when there are members, and a waiting card otherwise.
            if (members.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    radarMemberSheetItems(members, selected, onSelect, details)
                }
            } else {
                RadarCard {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        content = `ComposableSingletons$LocationMapScreenKt`.waitingForLocationsText,
                    )
                }
            }
            // Shown only while the model reports offline, and positions are still drawn from the
            // last known state.
            if (viewModel.refreshStatus == SharedMapViewModel.RefreshStatus.OFFLINE) {
                Text(
                    "Offline · showing the last known positions",
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            // Driven by the providers receiver. The button opens the system location settings as a
            // new task.
            if (!isLocationEnabled.value) {
                RadarCard {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(56.dp),
                            content = { `ComposableSingletons$LocationMapScreenKt`.locationDisabledIcon() },
                        )
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Location services are off", color = obsidian, fontWeight = FontWeight.Bold)
                            Button(
                                onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = lime),
                                content = `ComposableSingletons$LocationMapScreenKt`.enableLocationButtonLabel,
                            )
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Zooming is ignored until the map has loaded, because there is no camera to move
            // before then.
            SmallFloatingActionButton(
                onClick = { if (mapLoaded) scope.launch { zoomCameraBy(cameraPositionState, 1f) } },
                containerColor = Color.White,
                contentColor = obsidian,
            ) { Text("+", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            SmallFloatingActionButton(
                onClick = { if (mapLoaded) scope.launch { zoomCameraBy(cameraPositionState, -1f) } },
                containerColor = Color.White,
                contentColor = obsidian,
            ) { Text("−", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first tap without permission asks for both fine and coarse location. With
                // permission, it centres only once the map has loaded.
                Button(
                    onClick = {
                        if (!hasPermission.value) {
                            permissionLauncher.launch(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            )
                        } else if (mapLoaded) {
                            scope.launch { showOwnLocation(context, viewModel, userId, cameraPositionState) }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = obsidian),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    content = `ComposableSingletons$LocationMapScreenKt`.myLocationButtonLabel,
                )
                // Both Safe Zone controls are for parents only.
                if (isParent) {
                    Button(
                        onClick = { showManageZones = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = obsidian),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        content = `ComposableSingletons$LocationMapScreenKt`.manageZonesButtonLabel,
                    )
                    Button(
                        onClick = { showAddZone = true },
                        colors = ButtonDefaults.buttonColors(containerColor = cobalt),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        content = `ComposableSingletons$LocationMapScreenKt`.addZoneButtonLabel,
                    )
                }
            }

            // Only parents can set a selected zone, because circles are clickable only for them.
            selectedZone?.let { zone ->
                RadarCard {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(zone.name, color = obsidian, fontWeight = FontWeight.Bold)
                            Text("Radius: ${zone.radius.toInt()}m", color = slate, fontSize = 12.sp)
                        }
                        // The card closes immediately, without waiting for the deletion to finish.
                        Button(
                            onClick = {
                                DeleteSafeZoneAction(scope, apiService, cleanToken, zone)()
                                selectedZone = null
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB84240)),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                            content = `ComposableSingletons$LocationMapScreenKt`.deleteZoneButtonLabel,
                        )
                    }
                }
            }

            if (selected != null) {
                RadarMemberSheet(
                    member = selected,
                    token = token,
                    cleanToken = cleanToken,
                    isParent = isParent,
                    apiService = apiService,
                    trailShown = trailMemberId == selected.userId,
                    onToggleTrail = {
                        if (trailMemberId == selected.userId) {
                            // Tapping again for the member already trailed closes the trail.
                            closeTrail()
                        } else {
                            // Switching to this member and bumping the attempt forces a fresh
                            // load.
                            trailMemberId = selected.userId
                            trailAttempt += 1
                        }
                    },
                    onViewProfile = { profileMemberId = selected.userId },
                    onClose = { viewModel.selectedFamilyMemberId = null },
                )
            }
            if (trailMemberId != null) {
                // Stays visible while any member is trailed, even after the sheet is closed. The
                // name falls back to "Member" when the member has no live entry.
                BreadcrumbPanel(
                    load = trailLoad,
                    name = viewModel.familyLocations[trailMemberId]?.username ?: "Member",
                    index = trailIndex,
                    playing = playing,
                    now = now,
                    onScrub = {
                        playing = false
                        trailIndex = it
                    },
                    onPlay = { playing = !playing },
                    onRetry = { trailAttempt += 1 },
                    onClose = closeTrail,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Drawn last in the Box, so the profile covers the map and every overlay until onBack
        // clears it.
        profileMemberId?.let { memberId ->
            Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
                ProfileScreen(
                    token = token,
                    userId = memberId,
                    onBack = { profileMemberId = null },
                    service = apiService,
                )
            }
        }
    }

    if (showAddZone) {
        // These are remembered inside the dialog branch, so each opening starts with an empty name
        // and a 150 m radius.
        val zoneName = remember { mutableStateOf("") }
        var radius by remember { mutableFloatStateOf(150f) }
        var saving by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showAddZone = false },
            title = `ComposableSingletons$LocationMapScreenKt`.createSafeZoneDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = zoneName.value,
                        onValueChange = { zoneName.value = it },
                        label = `ComposableSingletons$LocationMapScreenKt`.zoneNameFieldLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Radius: ${radius.toInt()} m", color = slate)
                    // The radius is limited to 50 to 1000 metres.
                    Slider(value = radius, onValueChange = { radius = it }, valueRange = 50f..1000f)
                    Text(
                        "Centred on " + (selected?.username ?: "the middle of the map"),
                        color = slate,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // The zone is centred on the selected member, or on the map's centre.
                        val center = selected?.let { LatLng(it.latitude, it.longitude) }
                            ?: cameraPositionState.element.position.target
                        saving = true
                        scope.launch {
                            try {
                                saveSafeZone(
                                    apiService,
                                    cleanToken,
                                    center.latitude,
                                    center.longitude,
                                    radius.toDouble(),
                                    zoneName,
                                    selected,
                                    userRole.orEmpty(),
                                    pairedContacts,
                                )
                            } catch (e: Exception) {
                                // Cancellation is rethrown so that leaving the screen is not
                                // reported as a failed save.
                                if (e is CancellationException) throw e
                                // The dialog stays open, so the zone can be saved again.
                                Toast.makeText(context, "Could not save the safe zone", Toast.LENGTH_SHORT).show()
                                saving = false
                                return@launch
                            }
                            // Only a save that did not throw closes the dialog.
                            saving = false
                            showAddZone = false
                        }
                    },
                    enabled = zoneName.value.isNotBlank() && !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = cobalt),
                    content = `ComposableSingletons$LocationMapScreenKt`.saveZoneButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showAddZone = false },
                    content = `ComposableSingletons$LocationMapScreenKt`.cancelButtonLabel,
                )
            },
        )
    }

    if (showManageZones) {
        // Rebuilt when the zone snapshot or the token changes, and given the model's live zone
        // collection.
        val zoneItem = remember(zones, cleanToken) { SafeZoneItemContent(viewModel.safeZones, scope, apiService, cleanToken) }
        AlertDialog(
            onDismissRequest = { showManageZones = false },
            title = `ComposableSingletons$LocationMapScreenKt`.manageSafeZonesDialogTitle,
            text = {
                if (zones.isEmpty()) {
                    Text("No Safe Zones yet.", color = slate)
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Each item is rendered with its LazyItemScope and its index into the
                        // zones list.
                        items(zones.size) { index -> zoneItem(this, index) }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { showManageZones = false },
                    colors = ButtonDefaults.buttonColors(containerColor = obsidian),
                    content = `ComposableSingletons$LocationMapScreenKt`.closeButtonLabel,
                )
            },
        )
    }
}

/**
 * The sheet for one selected member, with a ContactActionsViewModel keyed to that member for GPS
 * pings and SOS. For parents it also shows the location-history switch, which is loaded from the
 * member's profile.
 */
@Composable
private fun RadarMemberSheet(
    member: LocationDto,
    token: String,
    cleanToken: String,
    isParent: Boolean,
    apiService: AuthApiService,
    trailShown: Boolean,
    onToggleTrail: () -> Unit,
    onViewProfile: () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val actions: ContactActionsViewModel = viewModel(
        key = "contact-actions:${member.userId}",
        factory = ContactActionsViewModel.Factory(apiService, token, member.userId),
    )
    val actionState by actions.state.collectAsState()
    // sosOpen and storeHistory are keyed by member, so switching members closes the SOS dialog and
    // resets the switch.
    var sosOpen by remember(member.userId) { mutableStateOf(false) }
    val storeHistory = remember(member.userId) { mutableStateOf(false) }
    // Only parents fetch the history flag. A failure or a missing value leaves it false.
    LaunchedEffect(member.userId, isParent) {
        if (!isParent) return@LaunchedEffect
        val response = runCatching {
            withContext(Dispatchers.IO) { apiService.getUserProfile("Bearer $cleanToken", member.userId) }
        }.getOrNull()
        response?.takeIf { it.isSuccessful }?.body()?.store_location_history?.let { storeHistory.value = it }
    }

    RadarCard {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    member.username,
                    modifier = Modifier.weight(1f),
                    color = obsidian,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(onClick = onClose) { Text("Close", color = slate) }
            }
            // For example, 42% and charging gives "🔋 42% · charging · updated …", while no battery
            // and not charging gives just "updated …".
            Text(
                buildString {
                    member.batteryLevel?.takeIf { it in 0..100 }?.let { append("🔋 $it%") }
                    if (member.isCharging == true) append(" · charging")
                    if (isNotEmpty()) append(" · ")
                    append("updated ${updatedAgo(member.updatedAt)}")
                },
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { actions.requestGpsPing() },
                    enabled = !actionState.requestingGps,
                    colors = ButtonDefaults.buttonColors(containerColor = cobalt),
                    modifier = Modifier.weight(1f),
                    content = `ComposableSingletons$LocationMapScreenKt`.requestGpsPingButtonLabel,
                )
                Button(
                    onClick = { sosOpen = true },
                    enabled = !actionState.sendingSos,
                    colors = ButtonDefaults.buttonColors(containerColor = coral),
                    modifier = Modifier.weight(1f),
                    content = `ComposableSingletons$LocationMapScreenKt`.sendSosButtonLabel,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = onViewProfile,
                    content = `ComposableSingletons$LocationMapScreenKt`.viewProfileButtonLabel,
                )
                if (trailShown) {
                    TextButton(onClick = onToggleTrail, content = hideTrailText)
                } else {
                    TextButton(onClick = onToggleTrail) { Text("Last 24 hours", color = cobalt) }
                }
            }
            if (isParent) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Location History Trail", color = obsidian, modifier = Modifier.weight(1f))
                    // The switch flips at once, and the save receives the holder along with the
                    // new value.
                    Switch(
                        checked = storeHistory.value,
                        onCheckedChange = { checked ->
                            storeHistory.value = checked
                            scope.launch { saveLocationHistory(apiService, cleanToken, checked, member.userId, storeHistory) }
                        },
                    )
                }
            }
            actionState.gpsFeedback?.let { feedback ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(feedback, color = slate, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    // Retry sends the same ping request as the main GPS button.
                    TextButton(onClick = { actions.requestGpsPing() }, content = tryAgainText)
                }
            }
            actionState.sosFeedback?.let { Text(it, color = slate, style = MaterialTheme.typography.bodySmall) }
            if (actionState.gpsSent) Text("GPS ping sent.", color = slate, style = MaterialTheme.typography.bodySmall)
            if (actionState.sosSent) Text("SOS sent.", color = slate, style = MaterialTheme.typography.bodySmall)
        }
    }

    if (sosOpen) {
        // Remembered inside the branch, so each opening starts with an empty message.
        var message by remember { mutableStateOf("") }
        // Sending requires a non-blank message, and the dialog closes right after the request
        // starts, without waiting for its outcome.
        AlertDialog(
            onDismissRequest = { sosOpen = false },
            title = { Text("Send SOS to ${member.username}", color = obsidian, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = { Text("Alert message") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        actions.sendSos(message)
                        sosOpen = false
                    },
                    enabled = message.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = coral),
                    content = `ComposableSingletons$LocationMapScreenKt`.sendSosButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { sosOpen = false },
                    content = `ComposableSingletons$LocationMapScreenKt`.cancelButtonLabel,
                )
            },
        )
    }
}

@Composable
private fun RadarCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 6.dp,
        content = content,
    )
}

/**
 * Either fine or coarse location counts as granted.
 */
private fun locationGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Measures the distance with Breadcrumbs.metres, with the timestamps set to 0. A point exactly on
 * the radius counts as inside, so with a radius of 150, a distance of 150 is inside.
 */
private fun inside(member: LocationDto, zone: SafeZoneDto): Boolean =
    Breadcrumbs.metres(
        TrailPoint(member.latitude, member.longitude, 0L),
        TrailPoint(zone.latitude, zone.longitude, 0L),
    ) <= zone.radius

/** Centres on the account's own entry on the map, or on the device's last known fix. */
@SuppressLint("MissingPermission")
private suspend fun showOwnLocation(
    context: Context,
    viewModel: SharedMapViewModel,
    userId: String,
    cameraPositionState: Ref.ObjectRef<CameraPositionState>,
) {
    // The member's own map entry is used first, without asking the device for a location.
    viewModel.familyLocations[userId]?.let {
        animateToLocation(cameraPositionState, it)
        return
    }
    // A failed lookup or no last fix leaves the camera where it is.
    val fix = runCatching {
        LocationServices.getFusedLocationProviderClient(context).lastLocation.awaitResult()
    }.getOrNull() ?: return
    // Moves to the fix at zoom 15 over 800 ms.
    cameraPositionState.element.animate(
        CameraUpdateFactory.newLatLngZoom(LatLng(fix.latitude, fix.longitude), 15f),
        800,
    )
}
