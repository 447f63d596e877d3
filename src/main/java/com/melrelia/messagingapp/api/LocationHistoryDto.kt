/*
 * Location history point that Gson maps by property name: latitude, longitude and timestamp.
 */
package com.melrelia.messagingapp.api

data class LocationHistoryDto(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long
)
