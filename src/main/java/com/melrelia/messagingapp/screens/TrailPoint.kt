package com.melrelia.messagingapp.screens

/**
 * One location sample: latitude, longitude and a time value.
 */
data class TrailPoint(val latitude: Double, val longitude: Double, val time: Long)
