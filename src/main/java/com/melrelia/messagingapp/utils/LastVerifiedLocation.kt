package com.melrelia.messagingapp.utils

import android.content.Context
import android.location.Location

/**
 * The last coordinate the tracking service accepted for an owner, kept across restarts so an old
 * cached fix is not sent again. Cleared with the owner's queue when location access is revoked.
 */
object LastVerifiedLocation {
    private fun prefs(context: Context) =
        context.getSharedPreferences("location_last_verified", Context.MODE_PRIVATE)

    fun write(context: Context, owner: String, location: Location) {
        val key = LocationAccess.ownerKey(owner)
        prefs(context).edit()
            .putLong("$key:latitude", location.latitude.toRawBits())
            .putLong("$key:longitude", location.longitude.toRawBits())
            .putLong("$key:time", location.time)
            .commit()
    }

    fun read(context: Context, owner: String): Location? {
        val key = LocationAccess.ownerKey(owner)
        val p = prefs(context)
        if (!p.contains("$key:time")) return null
        return Location("restored").apply {
            latitude = Double.fromBits(p.getLong("$key:latitude", 0L))
            longitude = Double.fromBits(p.getLong("$key:longitude", 0L))
            time = p.getLong("$key:time", 0L)
        }
    }

    fun clear(context: Context, owner: String) {
        val key = LocationAccess.ownerKey(owner)
        prefs(context).edit()
            .remove("$key:latitude")
            .remove("$key:longitude")
            .remove("$key:time")
            .commit()
    }
}
