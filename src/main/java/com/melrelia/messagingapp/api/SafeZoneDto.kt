/*
 * Describes a named circle as a latitude and longitude centre plus a radius.
 */
package com.melrelia.messagingapp.api

data class SafeZoneDto(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double
)
