/*
 * Blocks up to two seconds for the fused provider's cached location and converts it to
 * SosLocationInput, or returns null.
 */
package com.melrelia.messagingapp.sos

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
internal fun readLastLocation(context: Context): SosLocationInput? = runCatching {
    // Tasks.await throws on the main thread or on timeout, and runCatching turns either into null.
    val loc = Tasks.await(
        LocationServices.getFusedLocationProviderClient(context).lastLocation,
        2, TimeUnit.SECONDS,
    ) ?: return null
    SosLocationInput(
        loc.latitude, loc.longitude,
        if (loc.hasAccuracy()) loc.accuracy.toDouble() else null, loc.time,
    )
}.getOrNull()
