/*
 * Builds, encodes and parses the small JSON safety event (check-in or pickup request) that is
 * exchanged as message content, and renders it as a title and one-line text. captureAndSend is the
 * entry point: it reads the battery level at once, then fetches a last known location in a
 * coroutine, builds an event and passes the encoded JSON to the caller. parse is the inverse and
 * rejects anything that is not a well-formed event with a known type and in-range coordinates. The
 * companion keeps one shared Main-thread scope for all captures.
 */
package com.melrelia.messagingapp.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Structured JSON message for safety check-ins and pickup requests.
 *
 * Wire format example:
 * { "type":"check_in", "latitude":35.2117, "longitude":-80.8309, "battery":72, "timestamp":1699999999999 }
 */
data class SafetyEventMessage(
    val type: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val battery: Int? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Gson writes every field by reflection; by default null latitude, longitude or battery are
     * left out of the JSON.
     */
    fun encode(): String = Gson().toJson(this)

    fun title(): String = if (type == TYPE_PICKUP) "🚗 Pick-up Requested" else "📍 Safety Check-in"

    fun text(): String {
        val action = if (type == TYPE_PICKUP) "🚗 Requesting pick up" else "📍 Checked in safe"
        // Values outside 0..100 are dropped silently, so 72 gives " (72% battery)" and 150 gives
        // "".
        val batteryPart = battery?.takeIf { it in 0..100 }?.let { " ($it% battery)" } ?: ""
        var locationPart = ""
        
        val lat = latitude
        val lon = longitude
        if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
            // Locale.US keeps the dot as the decimal separator on any device, and %.4f rounds, so
            // 35.21174 prints as 35.2117.
            locationPart = String.format(Locale.US, " · %.4f, %.4f", lat, lon)
        }
        return "$action$batteryPart$locationPart"
    }

    companion object {
        const val TYPE_CHECK_IN = "check_in"
        const val TYPE_PICKUP = "pickup_request"
        private val validTypes = setOf(TYPE_CHECK_IN, TYPE_PICKUP)

        /**
         * SupervisorJob keeps one failed capture from cancelling the others; the scope is never
         * cancelled and lives as long as the process.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        fun parse(content: String): SafetyEventMessage? {
            return try {
                // Plain chat text is rejected cheaply here before Gson is tried, so ordinary
                // messages return null without an exception.
                if (!content.trimStart().startsWith("{")) return null
                val msg = Gson().fromJson(content, SafetyEventMessage::class.java)
                when {
                    // A missing or unknown type, including a null result from Gson, makes the
                    // whole message invalid.
                    msg?.type !in validTypes -> null
                    // Missing coordinates pass these checks, because the null-safe chain yields
                    // null, which is not equal to false.
                    msg?.latitude?.isFinite() == false -> null
                    msg?.longitude?.isFinite() == false -> null
                    msg?.latitude?.let { it in -90.0..90.0 } == false -> null
                    msg?.longitude?.let { it in -180.0..180.0 } == false -> null
                    else -> msg
                }
            } catch (_: Exception) {
                null
            }
        }

        fun readBatteryPercent(context: Context): Int? {
            return try {
                val batteryStatus = context.applicationContext.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )
                // The -1 defaults make a missing sticky intent or missing extras fall into the
                // null branch below.
                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                if (level < 0 || scale <= 0) null
                else ((level * 100f) / scale).toInt().coerceIn(0, 100)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Asks FusedLocationProviderClient for the last known location with a 1.2s timeout.
         */
        suspend fun readBestLastLocation(context: Context): Location? {
            val appContext = context.applicationContext
            val hasFine = ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // Without either location permission, the method returns null at once and the fallback
            // below is not tried.
            if (!hasFine && !hasCoarse) return null

            // The fallback runs both on timeout and when the fused client reports a null location,
            // since either makes this block yield null.
            return withTimeoutOrNull(1200L) {
                try {
                    suspendCancellableCoroutine<Location?> { cont ->
                        val fusedClient = LocationServices.getFusedLocationProviderClient(appContext)
                        fusedClient.lastLocation
                            .addOnSuccessListener { location ->
                                if (cont.isActive) cont.resume(location)
                            }
                            .addOnFailureListener {
                                if (cont.isActive) cont.resume(null)
                            }
                            .addOnCanceledListener {
                                if (cont.isActive) cont.resume(null)
                            }
                    }
                } catch (_: Exception) {
                    null
                }
            } ?: run {
                // Fallback to immediate LocationManager last known location
                try {
                    val manager = appContext.getSystemService(LocationManager::class.java) ?: return null
                    val providers = listOf("gps", "network", "passive")
                    // Providers that throw, such as a disabled one, are skipped; the most recent
                    // fix by its time wins.
                    providers.mapNotNull { provider ->
                        runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                    }.maxByOrNull { it.time }
                } catch (_: Exception) {
                    null
                }
            }
        }

        fun captureAndSend(
            context: Context,
            type: String,
            onSend: (String) -> Unit
        ) {
            val appContext = context.applicationContext
            // The battery level is read on the caller's thread before launching; the location read
            // and onSend run later on the main thread.
            val battery = readBatteryPercent(appContext)
            scope.launch {
                val location = readBestLastLocation(appContext)
                val event = SafetyEventMessage(
                    type = if (type == TYPE_PICKUP) TYPE_PICKUP else TYPE_CHECK_IN,
                    latitude = location?.latitude,
                    longitude = location?.longitude,
                    battery = battery
                )
                onSend(event.encode())
            }
        }
    }
}
