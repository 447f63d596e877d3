/*
 * Registers the signed-in owner's Safe Zones as Play Services geofences and keeps their state in a
 * private SharedPreferences file. That state holds the owner id, the zone list as JSON, a ready
 * flag, the set of zone ids the device is inside, and the boot count at registration.
 * registerSafeZones, pauseMonitoring and removeGeofences run one at a time under a Mutex shared by
 * all instances, and every preference write is wrapped in a shared monitor lock. Transitions
 * delivered to GeofenceBroadcastReceiver return through recordTransition, which updates the inside
 * set. isDormant then reports whether the device sits in a zone under a live registration.
 */
package com.melrelia.messagingapp.utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.api.SafeZoneDto
import com.melrelia.messagingapp.services.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * ownerId is fixed at construction and defaults to the user signed in at that moment. cachedZones
 * and registerSafeZones compare it with the current session, so an instance that outlives a
 * sign-out or account switch does nothing for the new user.
 */
class GeofenceManager(context: Context, private val ownerId: String? = SessionManager.getUserId(context)) {
    private val app = context.applicationContext
    private val client = LocationServices.getGeofencingClient(app)
    /**
     * These hold the fingerprint of the last successful registration (owner plus zone JSON) and
     * the elapsedRealtime at which its geofences expire. Both live only in this instance, so a
     * fresh instance never takes the skip path on its first call.
     */
    private var registeredSignature: String? = null
    private var registeredUntilElapsed = 0L

    fun cachedZones(): List<SafeZoneDto> = synchronized(stateLock) {
        val p = prefs(app)
        // Returns nothing unless the instance has an owner, that owner is still signed in, and the
        // stored zones were written for that owner.
        if (ownerId == null || SessionManager.getUserId(app) != ownerId || p.getString("owner", null) != ownerId) return emptyList()
        // Corrupt or unparsable JSON yields an empty list instead of throwing.
        runCatching { Gson().fromJson(p.getString("zones", "[]"), Array<SafeZoneDto>::class.java).toList() }.getOrDefault(emptyList())
    }

    suspend fun registerSafeZones(zones: List<SafeZoneDto>, allowed: () -> Boolean, remainingMillis: () -> Long): Boolean = registrationLock.withLock {
        val owner = ownerId ?: return false
        if (SessionManager.getUserId(app) != owner || !allowed()) return false
        // Invalid zones are dropped and duplicate ids keep their first occurrence. Sorting by id
        // makes the signature independent of input order, and at most 100 zones survive.
        val valid = zones.filter { validZone(it) }.distinctBy { it.id }.sortedBy { it.id }.take(100)
        if (zones.size > 100) Log.w("Geofence", "Only the first 100 valid Safe Zones can be monitored")
        val signature = owner + ":" + Gson().toJson(valid)
        // The registration counts as already active only when the zones are unchanged, the stored
        // flags say ready for this user and boot, and location permissions are still granted.
        val hasActiveRegistration = signature == registeredSignature && ready(app) && hasPermissions(app)
        // Skip re-registration while the current one still has more than a minute left
        if (hasActiveRegistration && registeredUntilElapsed - SystemClock.elapsedRealtime() > 60_000L) return true
        // This is read before the edit below overwrites the owner, so the previous account's
        // geofences can still be removed.
        val previousOwner = prefs(app).getString("owner", null)
        // A new registration starts as not ready with an empty inside set, and
        // INITIAL_TRIGGER_ENTER refills the set for zones the device is already in. An unchanged
        // registration keeps its flags.
        synchronized(stateLock) {
            prefs(app).edit()
                .putString("owner", owner)
                .putString("zones", Gson().toJson(valid))
                .putBoolean("ready", hasActiveRegistration)
                .putStringSet("inside", if (hasActiveRegistration) prefs(app).getStringSet("inside", emptySet()) else emptySet())
                .putInt("boot", boot(app))
                .apply()
        }
        try {
            // The PendingIntent data carries the owner id, so this targets only the former
            // account's registration.
            if (previousOwner != null && previousOwner != owner) client.removeGeofences(pendingIntent(app, previousOwner)).awaitResult()
            // Clears this owner's stale geofences before adding the new set. An unchanged
            // registration is re-added under the same request ids.
            if (!hasActiveRegistration) client.removeGeofences(pendingIntent(app, owner)).awaitResult()
            // The ttl is asked for only after the removals, and it becomes every geofence's
            // expiration.
            val ttl = remainingMillis()
            // On this return, ready stays false unless the earlier registration was still active.
            if (valid.isEmpty() || !hasPermissions(app) || SessionManager.getUserId(app) != owner || !allowed() || ttl <= 0) return false
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(valid.map { zone ->
                    Geofence.Builder()
                        .setRequestId(requestId(owner, zone))
                        .setCircularRegion(zone.latitude, zone.longitude, zone.radius.toFloat())
                        .setExpirationDuration(ttl)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build()
                })
                .build()
            client.addGeofences(request, pendingIntent(app, owner)).addOnCompleteListener {
                // Monitoring may have been turned off while the request was in flight
                if (!allowed()) {
                    // Ready is flipped only if the stored state still belongs to this owner, so
                    // another account's state is left alone.
                    synchronized(stateLock) {
                        if (prefs(app).getString("owner", null) == owner) {
                            prefs(app).edit().putBoolean("ready", false).apply()
                        }
                    }
                    client.removeGeofences(pendingIntent(app, owner))
                }
            }.awaitResult()
            // Re-checks the session and allowed() after the add, so a sign-out or switch-off
            // during the call undoes the registration instead of marking it ready.
            if (SessionManager.getUserId(app) == owner && allowed()) {
                synchronized(stateLock) {
                    prefs(app).edit().putBoolean("ready", true).apply()
                }
                registeredSignature = signature
                // Elapsed realtime is used so wall-clock changes do not move the expiry estimate.
                registeredUntilElapsed = SystemClock.elapsedRealtime() + ttl
                true
            } else {
                client.removeGeofences(pendingIntent(app, owner)).awaitResult()
                false
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being logged as
            // a registration failure.
            throw error
        } catch (error: Exception) {
            // Any other failure marks the state not ready and empties the inside set, so isDormant
            // stops reporting true.
            invalidate(app)
            Log.w("Geofence", "Safe Zone registration unavailable; keeping adaptive tracking", error)
            false
        }
    }

    suspend fun pauseMonitoring(): Unit = registrationLock.withLock {
        // Unlike removeGeofences, this keeps the owner and cached zones, so cachedZones still
        // answers. Clearing the signature forces the next registerSafeZones call to register
        // fully.
        val owner = ownerId ?: return@withLock
        synchronized(stateLock) {
            if (prefs(app).getString("owner", null) == owner) {
                prefs(app).edit().putBoolean("ready", false).putStringSet("inside", emptySet()).apply()
            }
        }
        registeredSignature = null
        registeredUntilElapsed = 0L
        client.removeGeofences(pendingIntent(app, owner)).awaitResult()
    }

    suspend fun removeGeofences(): Unit = registrationLock.withLock {
        val owner = ownerId ?: return@withLock
        // Wipes the whole preference file, but only when it belongs to this owner.
        synchronized(stateLock) { if (prefs(app).getString("owner", null) == owner) prefs(app).edit().clear().apply() }
        registeredSignature = null
        client.removeGeofences(pendingIntent(app, owner)).awaitResult()
    }

    companion object {
        /**
         * Both locks live in the companion, so they are shared by every GeofenceManager and by the
         * static helpers.
         */
        private val stateLock = Any()
        private val registrationLock = Mutex()
        private fun prefs(context: Context) = context.getSharedPreferences("safe_zone_geofences", Context.MODE_PRIVATE)
        /**
         * Returns -1 when the setting is unavailable.
         */
        private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

        fun hasPermissions(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Registrations are only trusted for the signed-in owner and the current boot
        private fun ready(context: Context): Boolean {
            val p = prefs(context)
            // The stored boot defaults to -2, so a missing value never equals boot(), which itself
            // falls back to -1. After a reboot the count changes and the registration is treated
            // as gone.
            return p.getString("owner", null) == SessionManager.getUserId(context) &&
                    p.getBoolean("ready", false) && p.getInt("boot", -2) == boot(context)
        }

        fun isDormant(context: Context): Boolean = synchronized(stateLock) {
            // Dormant means permissions are granted, a ready registration exists for this user and
            // boot, and at least one zone is currently inside.
            if (!hasPermissions(context) || !ready(context)) return false
            val inside = prefs(context).getStringSet("inside", emptySet()) ?: emptySet()
            inside.isNotEmpty()
        }

        /**
         * Leaves the owner and zones in place and resets only readiness and the inside set.
         */
        fun invalidate(context: Context) = synchronized(stateLock) {
            prefs(context).edit().putBoolean("ready", false).putStringSet("inside", emptySet()).apply()
        }

        /**
         * The radius upper bound matters because the radius is passed to the geofence as a Float.
         */
        internal fun validZone(zone: SafeZoneDto): Boolean = zone.id.isNotBlank() && zone.latitude.isFinite() && zone.latitude in -90.0..90.0 &&
                zone.longitude.isFinite() && zone.longitude in -180.0..180.0 && zone.radius.isFinite() && zone.radius > 0.0 && zone.radius <= Float.MAX_VALUE

        /**
         * Builds a deterministic name-based UUID. Owner u1 with zone z at 1.0, 2.0 and radius 50.0
         * hashes the string u1|z|1.0|2.0|50.0, so the same zone always maps to the same id while a
         * moved or resized zone gets a new one.
         */
        internal fun requestId(owner: String, zone: SafeZoneDto): String =
            UUID.nameUUIDFromBytes("$owner|${zone.id}|${zone.latitude}|${zone.longitude}|${zone.radius}".toByteArray()).toString()

        fun recordTransition(context: Context, requestIds: Set<String>, entering: Boolean): List<SafeZoneDto> = synchronized(stateLock) {
            val owner = SessionManager.getUserId(context) ?: return emptyList()
            val p = prefs(context)
            // Transitions are ignored when the stored state belongs to another user or predates
            // the current boot.
            if (p.getString("owner", null) != owner || p.getInt("boot", -2) != boot(context)) return emptyList()
            val zones = runCatching { Gson().fromJson(p.getString("zones", "[]"), Array<SafeZoneDto>::class.java).toList() }.getOrDefault(emptyList())
            // Incoming ids are matched by recomputing each stored zone's request id, and ids with
            // no stored zone are ignored.
            val changed = zones.filter { requestId(owner, it) in requestIds }
            val before = SafeZoneMembership((p.getStringSet("inside", emptySet()) ?: emptySet()).toSet())
            val after = before.transition(changed.map { it.id }.toSet(), entering, zones.map { it.id }.toSet())
            p.edit().putStringSet("inside", after.inside).apply()
            // On entry, report only zones whose membership actually changed
            if (entering) {
                // For example, if zone A was in the set before and still is after, a repeated
                // entry for A is dropped while a newly entered B is returned.
                changed.filter { zone ->
                    before.inside.contains(zone.id) != after.inside.contains(zone.id)
                }
            } else {
                // Exits report every matched zone regardless of prior membership.
                changed
            }
        }

        fun clearForSignOut(context: Context) {
            // The owner is read and the file cleared together under the lock. The removal runs
            // afterwards without waiting for it.
            val owner = synchronized(stateLock) {
                val o = prefs(context).getString("owner", null)
                prefs(context).edit().clear().apply()
                o
            }
            // runCatching covers exceptions thrown while starting the call, and the failure
            // listener covers the task failing later.
            if (owner != null) runCatching {
                LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent(context, owner))
                    .addOnFailureListener { Log.w("Geofence", "Could not remove signed-out account's geofences", it) }
            }.onFailure { Log.w("Geofence", "Could not remove signed-out account's geofences", it) }
        }

        /**
         * The request code 8201 is fixed, and the data URI with the owner id makes each owner's
         * intent a distinct PendingIntent. FLAG_UPDATE_CURRENT reuses the existing one for the
         * same owner, and FLAG_MUTABLE on API 31+ lets the location service fill in the transition
         * extras.
         */
        private fun pendingIntent(context: Context, owner: String): PendingIntent = PendingIntent.getBroadcast(
            context, 8201,
            Intent(context, GeofenceBroadcastReceiver::class.java)
                .setAction("com.melrelia.messagingapp.GEOFENCE_TRANSITION")
                .setData(Uri.Builder().scheme("famsafe").authority("geofences").appendPath(owner).build()),
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        )
    }
}
