package com.melrelia.messagingapp.services

import android.location.Location
import com.melrelia.messagingapp.utils.LastVerifiedLocation

/**
 * The local write for an accepted coordinate, run under the access coordinator's write lock so a
 * revocation purge cannot interleave with it.
 */
internal fun locationWriter(service: LocationTrackingService, location: Location): suspend () -> Unit = {
    service.trackingOwner?.let { owner -> LastVerifiedLocation.write(service, owner, location) }
}
