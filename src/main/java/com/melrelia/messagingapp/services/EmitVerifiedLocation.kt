package com.melrelia.messagingapp.services

import android.location.Location
import android.util.Log

import com.melrelia.messagingapp.local.PendingLocation
import com.melrelia.messagingapp.utils.LocationAccessCoordinator
import com.melrelia.messagingapp.utils.LocationNetworkMonitor

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.math.roundToInt

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Validates a coordinate, records it through the access coordinator, then either emits it on the
 * live socket feed (when the wire is up and every gate still holds) or caches it for offline
 * recovery.
 */
internal class EmitVerifiedLocation(
    private val service: LocationTrackingService,
    private val location: Location,
    private val ticket: LocationAccessCoordinator.Ticket,
) {
    /**
     * Each gate returns without caching, so a coordinate rejected here is dropped rather than kept
     * for offline recovery.
     */
    suspend operator fun invoke() {
        val owner = service.trackingOwner ?: return
        if (!service.canAcquireLocation()) return
        if (!service.currentSample(location)) return

        val (batteryLevelPercent, isCharging) = service.getBatteryInfo()
        // A missing or non-positive fix time falls back to the wall clock.
        val timestamp = location.time.takeIf { it > 0 } ?: System.currentTimeMillis()
        val pendingLocation = PendingLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            timestamp = timestamp,
            battery = batteryLevelPercent.takeIf { it in 0..100 },
        )

        // Set before the write and network steps, so it updates even when the coordinate ends up
        // cached instead of emitted.
        service.lastEmittedLocation = location

        try {
            service.locationAccess.write(ticket, locationWriter(service, location))

            // Offline coordinates skip the socket entirely and go straight to the cache.
            if (!LocationNetworkMonitor.hasInternet(service)) {
                service.cacheOfflineLocation(owner, pendingLocation, ticket)
                return
            }

            service.ensureSocketInitialized()

            val speedMeters = if (location.hasSpeed()) location.speed else 0f
            // Converts m/s to mph: 10 m/s gives about 22.4 mph. A fix without speed counts as 0.
            val speedMph = speedMeters * 2.23694f
            val activityState = service.activityState(speedMph)

            val payload = JSONObject().apply {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                put("location_enabled", true)
                // Out-of-range battery values are sent as JSON null, matching the null stored in
                // the cached copy.
                put("battery_level", if (batteryLevelPercent in 0..100) batteryLevelPercent else JSONObject.NULL)
                put("is_charging", isCharging)
                put("speed_mph", speedMph)
                put("activity_state", activityState)
            }

            val socket = service.trackingSocket()

            if (!socket.connected()) {
                socket.connect()
                // Bound the wait so a stalled handshake cannot suspend the emission indefinitely.
                withTimeoutOrNull(5_000L) {
                    suspendCancellableCoroutine { continuation ->
                        val onConnect = Emitter.Listener {
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                        // Registered before listening, so a timeout removes the connect listener.
                        continuation.invokeOnCancellation { socket.off(Socket.EVENT_CONNECT, onConnect) }
                        socket.once(Socket.EVENT_CONNECT, onConnect)
                        // The socket may connect between connect() and once(); checking after
                        // registering keeps that connect from being missed.
                        if (socket.connected()) {
                            socket.off(Socket.EVENT_CONNECT, onConnect)
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                    }
                }
            }

            // Re-check every precondition after the connect suspension: the session may have ended or
            // tracking may have been revoked while we were waiting on the wire, and a stale emission
            // must not reach the server past either gate.
            if (socket.connected() &&
                service.canAcquireLocation() &&
                service.locationAccess.current(ticket)
            ) {
                service.locationAccess.dispatch(ticket) {
                    // Checked once more at the socket boundary, just before the frame leaves.
                    if (service.canAcquireLocation()) socket.emit("location:update", payload)
                }

                Log.d("LocationTracker", "🛰️️ Emitted verified coordinate. Speed: ${speedMph.roundToInt()} mph | State: $activityState")
                return
            }
        } catch (exception: CancellationException) {
            // Rethrown so cancellation is neither logged as an error nor turned into a cached
            // coordinate.
            throw exception
        } catch (exception: Exception) {
            Log.e("LocationTracker", "❌ Error emitting verified location", exception)
        }
        // Reached after a connect timeout, a failed gate or an error, so the coordinate is still
        // kept.
        service.cacheOfflineLocation(owner, pendingLocation, ticket)
    }
}
