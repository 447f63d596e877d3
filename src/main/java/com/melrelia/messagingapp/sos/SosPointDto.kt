/*
 * Holds one coordinate with optional accuracy_m, at and source, all null by default.
 */
package com.melrelia.messagingapp.sos

data class SosPointDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy_m: Double? = null,
    val at: Long? = null,
    val source: String? = null,
)
