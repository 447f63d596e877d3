/*
 * Builds the device_info map for a support ticket from build properties, the battery service and
 * the active network. The battery and network lookups are wrapped, so a failing service drops or
 * downgrades its entry instead of throwing.
 */
package com.melrelia.messagingapp.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build

/**
 * Best-effort diagnostics for support tickets.
 * No location data — device, battery and network info only.
 */
object SupportDiagnostics {

    /**
     * These are the keys collect() can write; battery_level is the only one that may be absent.
     */
    val fields: List<String> = listOf(
        "device_model",
        "os_version",
        "app_version",
        "battery_level",
        "network_type"
    )

    @Suppress("DEPRECATION")
    fun collect(context: Context): Map<String, Any> {
        val out = mutableMapOf<String, Any>()

        // trim() removes the stray space when MANUFACTURER or MODEL is blank, and take(200) caps
        // the length.
        out["device_model"] = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(200)
        out["os_version"] = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        out["app_version"] = "2.7.1 (184)"

        val battery = try {
            context.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (_: Throwable) {
            null
        }
        // Readings outside 0..100, including an unsupported property, are left out rather than
        // sent.
        if (battery != null && battery in 0..100) out["battery_level"] = battery

        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = try {
            cm?.getNetworkCapabilities(cm.activeNetwork)
        } catch (_: Throwable) {
            null
        }
        // Wi-Fi is checked before cellular, so a network with both transports reports WIFI. No
        // active network, or a lookup that throws, gives NONE.
        out["network_type"] = when {
            caps == null -> "NONE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }

        return out
    }
}
