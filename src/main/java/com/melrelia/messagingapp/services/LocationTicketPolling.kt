/*
 * Runs one forced high-accuracy location read for the tracking service while a location ticket is
 * held. The read runs inside locationAccess.withAccess, and its token source stays in
 * pendingLocationPolls while it runs. A fix is emitted only if acquisition is still allowed when
 * it arrives.
 */
package com.melrelia.messagingapp.services

import android.util.Log

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

import java.util.concurrent.CancellationException

internal suspend fun LocationTrackingService.pollLocationWithTicket() {
    val ticket = locationTicket ?: return
    if (!canAcquireLocation()) return

    locationAccess.withAccess(ticket) {
        val cancellationSource = CancellationTokenSource()
        pendingLocationPolls.add(cancellationSource)
        try {
            // canAcquireLocation is checked again here and after the fix, because each await lets
            // time pass.
            if (canAcquireLocation()) {
                // Duration is min(15,000 ms, gate time left in the session), at least 1 ms: 4,000
                // ms left gives 4,000, and 0 left gives 1. A null sharingSession throws here and
                // is logged below.
                val currentLocationRequest = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdateAgeMillis(0L)
                    .setDurationMillis(
                        minOf(15_000L, acquisitionGate.remainingMillis(requireNotNull(sharingSession))).coerceAtLeast(1L)
                    )
                    .build()

                val location = fusedLocationClient.getCurrentLocation(
                    currentLocationRequest,
                    cancellationSource.token,
                ).await(cancellationSource)
                location?.let {
                    if (canAcquireLocation()) emitVerifiedLocation(it)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("LocationTracker", "Failed to process forced location poll", e)
        } finally {
            // Runs on every exit path, so the source is never left registered or active.
            pendingLocationPolls.remove(cancellationSource)
            cancellationSource.cancel()
        }
    }
}
