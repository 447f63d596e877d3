/*
 * Location sample with coordinates, a timestamp and a battery value that may be null.
 */
package com.melrelia.messagingapp.api

data class LocationSyncSample(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val battery: Int?
)
