package com.melrelia.messagingapp.utils

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The process-wide location access coordinator shared by the tracking service and the upload and
 * cleanup workers, so a revocation seen by one is honoured by all.
 */
object LocationAccess {
    @Volatile private var coordinator: LocationAccessCoordinator? = null

    fun get(context: Context): LocationAccessCoordinator =
        coordinator ?: synchronized(this) {
            coordinator ?: LocationAccessCoordinator(
                LocationRevocationStore(context.applicationContext),
                CoroutineScope(SupervisorJob() + Dispatchers.IO),
                SystemClock::elapsedRealtime,
            ).also { coordinator = it }
        }

    /**
     * A stable key for an owner that keeps the account id out of work names and preference keys.
     */
    fun ownerKey(owner: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
