/*
 * Starts authorised tracking on the location service. It stops at once via stopSelf when
 * prerequisites fail or the service is destroying. Otherwise it initialises tracking and registers
 * the app-op and preference listeners. It then runs the dormancy and location-services checks and
 * handles the geofence command carried by the start intent. BootRestoration acknowledgement and
 * recovery clearing come last.
 */
package com.melrelia.messagingapp.services

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.util.Log
import com.melrelia.messagingapp.tamper.TamperMonitor
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.work.BootRestoration

internal suspend fun LocationTrackingService.startAuthorisedTracking(
    session: SessionManager.Session,
    startIntent: Intent,
) {
    if (!prerequisites() || destroying) {
        stopSelf()
        return
    }
    if (foregroundResumeRequested && ActiveChatTracker.isAppInForeground()) {
        // A manual foreground command may bypass grace only while the app
        // is in the foreground.
        restoreOnly = false
    }
    initialiseTracking()
    // Set before listener registration, so it is true even if app-op watching fails below.
    trackingStarted = true
    // A failure to watch either location app op is only logged, and start-up continues.
    runCatching {
        val appOps = getSystemService(AppOpsManager::class.java)
        appOps.startWatchingMode(AppOpsManager.OPSTR_FINE_LOCATION, packageName, permissionChanges)
        appOps.startWatchingMode(AppOpsManager.OPSTR_COARSE_LOCATION, packageName, permissionChanges)
    }.onFailure { throwable ->
        Log.w("LocationStart", "Permission observation unavailable; per-producer checks retained", throwable)
    }
    getSharedPreferences(
        "messaging_session",
        Context.MODE_PRIVATE,
    ).registerOnSharedPreferenceChangeListener(choiceListener)
    TamperMonitor.serviceStarted(this, session.userId)
    // force = true makes the sync run as part of every start.
    syncDormancy(force = true)
    checkLocationServicesStatus()
    handleGeofenceCommand(startIntent)
    // Runs after handleGeofenceCommand, so the intent is acknowledged only once its command has
    // been handled.
    BootRestoration.acknowledge(applicationContext, session, startIntent)
    BootRestoration.clearRecovery(applicationContext)
    Log.i("LocationStart", "Authorised location initialisation completed")
}
