/*
 * Holds a label, detail text, optional coordinates and a live flag defaulting to false.
 */
package com.melrelia.messagingapp.sos

data class SosLocationSummary(
    val label: String,
    val detail: String,
    val latitude: Double?,
    val longitude: Double?,
    val live: Boolean = false,
)
