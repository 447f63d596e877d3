package com.melrelia.messagingapp.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.melrelia.messagingapp.work.LocationSyncScheduler

/**
 * Tracks whether the default network reaches the internet, so the tracking service can send a
 * coordinate live or queue it, and asks for an upload of queued coordinates when the internet
 * returns.
 */
object LocationNetworkMonitor {
    // Null until the callback has reported, so callers fall back to asking the system.
    @Volatile private var online: Boolean? = null
    private var started = false

    @Synchronized
    fun start(app: Application) {
        if (started) return
        val connectivity = app.getSystemService(ConnectivityManager::class.java) ?: return
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val reachable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val regained = reachable && online != true
                online = reachable
                if (regained) flushQueue(app)
            }

            override fun onLost(network: Network) {
                online = false
            }
        })
        started = true
    }

    fun hasInternet(context: Context): Boolean {
        online?.let { return it }
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Queued coordinates belong to the signed-in owner only.
    private fun flushQueue(app: Application) {
        val owner = SessionManager.getUserId(app) ?: return
        runCatching { LocationSyncScheduler.schedule(app, owner) }
            .onFailure { Log.w("LocationNetwork", "Could not schedule queued location upload", it) }
    }
}
