/*
 * Carries a coordinate pair, an optional accuracy_m and a location_at timestamp as Long.
 */
package com.melrelia.messagingapp.sos

data class SosLocationInput(
    val latitude: Double,
    val longitude: Double,
    val accuracy_m: Double?,
    val location_at: Long,
)
