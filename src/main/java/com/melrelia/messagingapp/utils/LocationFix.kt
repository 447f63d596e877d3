package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.LocationDto
import kotlin.math.abs

/**
 * True when the entry carries a usable position: finite, in range and not the 0,0 placeholder.
 */
fun hasLocationFix(location: LocationDto): Boolean =
    location.latitude.isFinite() && location.longitude.isFinite() &&
        abs(location.latitude) <= 90.0 && abs(location.longitude) <= 180.0 &&
        (location.latitude != 0.0 || location.longitude != 0.0)
