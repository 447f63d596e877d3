/*
 * Gson shape for one location: coordinates and the updated_at JSON field.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class LocationDetailDto(
    val latitude: Double,
    val longitude: Double,
    @SerializedName("updated_at") val updatedAt: Long
)
