/*
 * Keeps a live map of family members' locations, safe zones and avatar bitmaps as Compose state
 * for a map screen. initializeData binds the model to one owner, clears the previous owner's
 * state, stores a refresh closure and attaches socket listeners. setUiVisible starts and stops the
 * poll loop that calls that closure. Locations arrive from polling and from socket pushes. A
 * generation counter, a global revision and per-member revisions let late results be discarded.
 * Display leases decide how long a location stays shown, and an expiry timer removes it when its
 * lease runs out.
 */
package com.melrelia.messagingapp.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.api.SafeZoneDto
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.LocationDisplayLeases
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.hasLocationFix
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * apiOverride replaces the Retrofit-built service; client and baseUrl are used only when it is
 * null.
 */
class SharedMapViewModel(
    private val client: OkHttpClient = AuthHttp.base,
    private val baseUrl: String = AppConfig.BASE_URL,
    private val apiOverride: AuthApiService? = null
) : ViewModel() {
    /**
     * UNKNOWN until initializeData sets LOADING; refresh then sets OK, DENIED on 401 or 403, or
     * OFFLINE on other HTTP errors and exceptions.
     */
    enum class RefreshStatus { UNKNOWN, LOADING, OK, OFFLINE, DENIED }

    /**
     * Keyed by userId. Entries are written by pushes and refreshes, and removed by lease expiry,
     * invalidation, disconnect or hiding.
     */
    val familyLocations = mutableStateMapOf<String, LocationDto>()
    /**
     * Per-user counter bumped on each family:location push. refresh snapshots it so a poll
     * response cannot overwrite a newer push: if the snapshot is {A:2} and a push makes it A:3
     * mid-request, the response entry for A is ignored.
     */
    private val memberRevisions = mutableMapOf<String, Long>()
    /**
     * Leases are given SystemClock.elapsedRealtime() as their time source rather than wall-clock
     * time.
     */
    private val displayLeases = LocationDisplayLeases { SystemClock.elapsedRealtime() }
    val safeZones = mutableStateListOf<SafeZoneDto>()
    /**
     * Holds at most one bitmap per userId; loadAvatarBitmap skips users already present.
     */
    val avatarBitmaps = mutableStateMapOf<String, Bitmap>()
    
    var selectedFamilyMemberId by mutableStateOf<String?>(null)
    /**
     * Together with boundOwner, this makes repeat initializeData calls for the same owner a no-op.
     */
    private var isInitialized = false
    private var boundOwner: String? = null
    /**
     * Records every registration made through listen, so teardown can call off() on exactly those
     * listeners.
     */
    private val listeners = mutableListOf<Triple<Socket, String, Emitter.Listener>>()
    /**
     * Captures generation, api, token and context from initializeData. Until it is set,
     * startPolling does nothing.
     */
    private var refreshAction: (suspend () -> Unit)? = null
    private var pollJob: Job? = null
    private var expiryJob: Job? = null
    private var uiVisible = false
    var refreshStatus by mutableStateOf(RefreshStatus.UNKNOWN)
        private set
    /**
     * Incremented by each initializeData call. Async work captures the value and drops its result
     * if it has changed.
     */
    private var mapGeneration = 0L
    /**
     * Bumped by visibility changes and socket events. A refresh whose starting value no longer
     * matches discards its response.
     */
    private var refreshRevision = 0L

    // Saved map camera state
    var savedCameraLat: Double? = null
    var savedCameraLng: Double? = null
    var savedCameraZoom: Float? = null

    /**
     * Does nothing if the value is unchanged. Bumping the revision voids any in-flight refresh.
     * Hiding removes only leased locations; entries without a lease stay in the map.
     */
    fun setUiVisible(visible: Boolean) {
        if (uiVisible == visible) return
        uiVisible = visible
        refreshRevision += 1
        pollJob?.cancel()
        pollJob = null
        expiryJob?.cancel()
        expiryJob = null
        if (visible) {
            startPolling()
        } else {
            displayLeases.protectedIds().forEach { familyLocations.remove(it) }
            displayLeases.clear()
        }
    }

    private fun startPolling() {
        // Requires a visible UI, a stored refresh action and no poll job already running.
        if (!uiVisible || refreshAction == null || pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive && uiVisible) {
                refreshAction?.invoke()
                // Polls every 15 s while any leased location is shown, and every 30 s otherwise.
                // The check is repeated after each refresh.
                val interval = if (displayLeases.protectedIds().isEmpty()) 30_000L else 15_000L
                delay(interval)
            }
        }
        scheduleExpiry()
    }

    /**
     * Keeps at most one timer. It waits nextDelay, removes expired ids from the map and the
     * leases, then re-arms itself. When nextDelay is null, no timer runs.
     */
    private fun scheduleExpiry() {
        expiryJob?.cancel()
        expiryJob = null
        if (!uiVisible) return
        val next = displayLeases.nextDelay() ?: return
        expiryJob = viewModelScope.launch {
            delay(next)
            displayLeases.expired().forEach {
                familyLocations.remove(it)
                displayLeases.remove(it)
            }
            // Nulled before the recursive call, so that call's cancel() has no job to cancel
            // rather than hitting this still-running one.
            expiryJob = null
            scheduleExpiry()
        }
    }

    private fun listen(socket: Socket, event: String, listener: Emitter.Listener) {
        listeners += Triple(socket, event, listener)
        socket.on(event, listener)
    }

    /**
     * Only listeners registered through listen are detached. Nulling refreshAction blocks later
     * startPolling calls.
     */
    override fun onCleared() {
        listeners.forEach { (socket, event, listener) -> socket.off(event, listener) }
        listeners.clear()
        pollJob?.cancel()
        expiryJob?.cancel()
        refreshAction = null
        super.onCleared()
    }

    /**
     * The owner is the stored user id, or the token when there is none. A different owner tears
     * down the previous listeners, jobs and state before rebinding.
     */
    fun initializeData(token: String, context: Context) {
        val owner = SessionManager.getUserId(context) ?: token
        if (isInitialized && boundOwner == owner) {
            return
        }
        listeners.forEach { (socket, event, listener) -> socket.off(event, listener) }
        listeners.clear()
        pollJob?.cancel()
        pollJob = null
        expiryJob?.cancel()
        expiryJob = null
        memberRevisions.clear()
        boundOwner = owner
        // Every closure below captures this value, so events and responses from an earlier binding
        // are ignored.
        val generation = ++mapGeneration
        familyLocations.clear()
        displayLeases.clear()
        avatarBitmaps.clear()
        safeZones.clear()
        refreshStatus = RefreshStatus.LOADING
        isInitialized = true

        // Strips a case-insensitive "Bearer " prefix and trims; each call adds the prefix back.
        // For example, "bearer abc " becomes "abc".
        val cleanToken = (if (token.startsWith("Bearer ", ignoreCase = true)) token.substring(7) else token).trim()
        val api = apiOverride ?: Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)

        refreshAction = {
            refresh(generation, api, cleanToken, context)
        }
        // Starts only if the UI is already visible; otherwise setUiVisible(true) starts it later.
        startPolling()

        // 1. Fetch initial Safe Zones
        viewModelScope.launch {
            try {
                val resZones = withContext(Dispatchers.IO) { 
                    api.getSafeZones("Bearer $cleanToken") 
                }
                // A response for an older generation is dropped silently. Exceptions are logged
                // whatever the generation.
                if (mapGeneration == generation && resZones.isSuccessful) {
                    safeZones.clear()
                    safeZones.addAll(resZones.body() ?: emptyList())
                } else if (mapGeneration == generation) {
                    Log.e("MapVM", "Failed to fetch safe zones: HTTP ${resZones.code()}")
                }
            } catch (e: Exception) {
                Log.e("MapVM", "Error fetching safe zones", e)
            }
        }

        // 2. Attach real-time Socket Listeners
        try {
            val socket = SocketManager.getSocket()
            // Shared by two events, with work moved to Main before touching state. It voids
            // in-flight refreshes and drops the named owner's location and lease when the payload
            // has a non-blank owner_id. It then refreshes only while visible.
            val invalidate = Emitter.Listener { args ->
                viewModelScope.launch(Dispatchers.Main) {
                    if (mapGeneration != generation) return@launch
                    refreshRevision += 1
                    val ownerId = (args.firstOrNull() as? JSONObject)?.optString("owner_id").orEmpty()
                    if (ownerId.isNotBlank()) {
                        familyLocations.remove(ownerId)
                        displayLeases.remove(ownerId)
                    }
                    if (uiVisible) refresh(generation, api, cleanToken, context)
                }
            }
            listen(socket, "family_location:changed", invalidate)
            listen(socket, "friend_updated", invalidate)
            // On disconnect, removes every leased location and clears the leases. Entries without
            // a lease remain.
            listen(socket, Socket.EVENT_DISCONNECT, Emitter.Listener {
                viewModelScope.launch(Dispatchers.Main) {
                    if (mapGeneration != generation) return@launch
                    refreshRevision += 1
                    displayLeases.protectedIds().forEach(familyLocations::remove)
                    displayLeases.clear()
                }
            })
            // Reconnect triggers a refresh only while visible, after voiding any refresh already
            // in flight.
            listen(socket, Socket.EVENT_CONNECT, Emitter.Listener {
                viewModelScope.launch(Dispatchers.Main) {
                    if (mapGeneration == generation && uiVisible) {
                        refreshRevision += 1
                        refresh(generation, api, cleanToken, context)
                    }
                }
            })

            // Pushes are ignored while hidden. Defaults apply when fields are missing: the
            // username becomes "Family Member" and updatedAt becomes now. Battery is null when
            // absent, and the expiry and ttl are null when absent or JSON null.
            listen(socket, "family:location", Emitter.Listener { args ->
                viewModelScope.launch(Dispatchers.Main) {
                    if (mapGeneration != generation) return@launch
                    if (args.isNotEmpty()) {
                        if (!uiVisible) return@launch
                        val json = args[0] as JSONObject
                        val userId = json.optString("userId")
                        memberRevisions[userId] = (memberRevisions[userId] ?: 0L) + 1
                        val locationUpdate = LocationDto(
                            userId = userId,
                            username = json.optString("username", "Family Member"),
                            latitude = json.optDouble("latitude"),
                            longitude = json.optDouble("longitude"),
                            updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
                            profile_picture_url = json.optString("profile_picture_url", ""),
                            batteryLevel = if (json.has("battery_level")) json.optInt("battery_level") else null,
                            isCharging = json.optBoolean("is_charging", false),
                            location_access_expires_at = if (
                                json.has("location_access_expires_at") &&
                                !json.isNull("location_access_expires_at")
                            ) json.optLong("location_access_expires_at") else null,
                            location_access_ttl_ms = if (
                                json.has("location_access_ttl_ms") &&
                                !json.isNull("location_access_ttl_ms")
                            ) json.optLong("location_access_ttl_ms") else null
                        )
                        // The lease decides whether the update is shown or the member is removed.
                        // The timer is re-armed because the next expiry may have changed.
                        if (displayLeases.receive(
                                userId,
                                locationUpdate.location_access_ttl_ms,
                                locationUpdate.location_access_expires_at
                            )
                        ) {
                            familyLocations[userId] = locationUpdate
                        } else {
                            familyLocations.remove(userId)
                        }
                        scheduleExpiry()
                        loadAvatarBitmap(context, userId, locationUpdate.profile_picture_url)
                    }
                }
            })

            // Unlike the location handlers, this has no generation check. Duplicates by id are
            // skipped.
            listen(socket, "safe_zone:created", Emitter.Listener { args ->
                viewModelScope.launch(Dispatchers.Main) {
                    if (args.isNotEmpty()) {
                        val json = args[0] as JSONObject
                        val newZone = SafeZoneDto(json.optString("id"), json.optString("name"), json.optDouble("latitude"), json.optDouble("longitude"), json.optDouble("radius"))
                        if (!safeZones.any { it.id == newZone.id }) {
                            safeZones.add(newZone)
                        }
                    }
                }
            })

            // Removes every zone whose id matches the payload's id.
            listen(socket, "safe_zone:deleted", Emitter.Listener { args ->
                viewModelScope.launch(Dispatchers.Main) {
                    if (args.isNotEmpty()) {
                        val zoneId = (args[0] as JSONObject).optString("id")
                        safeZones.removeAll { it.id == zoneId }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("MapVM", "Error attaching socket listeners", e)
        }
    }

    /**
     * Snapshots both revision kinds before the network call. The response is thrown away if the UI
     * was hidden, the owner rebound, or any invalidating event fired meanwhile.
     */
    private suspend fun refresh(
        generation: Long,
        api: AuthApiService,
        token: String,
        context: Context
    ) {
        val sourceRevision = refreshRevision
        val revisionsAtStart = memberRevisions.toMap()
        try {
            val response = withContext(Dispatchers.IO) { api.getFamilyLocations("Bearer $token") }
            if (!uiVisible || mapGeneration != generation || sourceRevision != refreshRevision) return
            if (response.isSuccessful && response.body() != null) {
                val freshLocations = (response.body() ?: emptyList())
                    .filter {
                        // An entry must have a fix and a non-blank id, must not have been pushed
                        // since the snapshot, and must be accepted by the lease. receive is
                        // evaluated last, so only entries passing the other checks reach it.
                        hasLocationFix(it) &&
                            !it.userId.isNullOrBlank() &&
                            memberRevisions[it.userId] == revisionsAtStart[it.userId] &&
                            displayLeases.receive(
                                it.userId,
                                it.location_access_ttl_ms,
                                it.location_access_expires_at
                            )
                    }
                val freshIds = freshLocations.map { it.userId }.toSet()
                // Removes members missing from the response unless a push arrived for them
                // mid-request. For example, with A and B shown and only A returned, B loses its
                // location and lease.
                familyLocations.keys.toList().filter {
                    it !in freshIds && memberRevisions[it] == revisionsAtStart[it]
                }.forEach {
                    familyLocations.remove(it)
                    displayLeases.remove(it)
                }
                freshLocations.filter {
                    memberRevisions[it.userId] == revisionsAtStart[it.userId]
                }.forEach {
                    familyLocations[it.userId] = it
                    loadAvatarBitmap(context, it.userId, it.profile_picture_url)
                }
                scheduleExpiry()
                refreshStatus = RefreshStatus.OK
            } else if (response.code() in setOf(401, 403)) {
                familyLocations.clear()
                displayLeases.clear()
                refreshStatus = RefreshStatus.DENIED
            } else {
                refreshStatus = RefreshStatus.OFFLINE
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (mapGeneration == generation) refreshStatus = RefreshStatus.OFFLINE
        }
    }

    /**
     * Skips blank URLs, the literal string "null" and users already cached. Each call builds its
     * own ImageLoader.
     */
    private fun loadAvatarBitmap(context: Context, userId: String, url: String?) {
        if (!url.isNullOrBlank() && url != "null" && !avatarBitmaps.containsKey(userId)) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val loader = ImageLoader(context)
                    
                    val request = ImageRequest.Builder(context)
                        .data(url)
                        // Ensures we get a software bitmap
                        .allowHardware(false) 
                        .build()
                        
                    val result = loader.execute(request)
                    
                    if (result is SuccessResult) {
                        val drawable = result.drawable
                        // Draws the drawable into a fixed 100×100 ARGB_8888 bitmap, whatever its
                        // aspect ratio. The result is stored on Main so Compose sees the change on
                        // its thread.
                        val originalBitmap = drawable.toBitmap(
                            width = 100, 
                            height = 100, 
                            config = android.graphics.Bitmap.Config.ARGB_8888
                        )
                        
                        withContext(Dispatchers.Main) {
                            avatarBitmaps[userId] = originalBitmap
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MapVM", "Failed to load bitmap", e)
                }
            }
        }
    }
}
