/*
 * Creates a safe zone through the API from a name, center and radius, optionally aimed at another
 * user. The body is a map of those values; target_user_id is added only for non-admin roles when
 * the selected member is a paired contact with the geofences capability. Failures are logged and
 * rethrown.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.api.UserDto

suspend fun saveSafeZone(
    apiService: AuthApiService,
    cleanToken: String,
    centerLat: Double,
    centerLng: Double,
    radiusVal: Double,
    safeZoneName: MutableState<String>,
    selectedRadarMember: LocationDto?,
    userRole: String,
    pairedContacts: MutableState<List<UserDto>>,
) {
    try {
        // component1() reads the current name; the radius is sent as given, with no range check.
        val body = mutableMapOf<String, Any>(
            "name" to safeZoneName.component1(),
            "latitude" to centerLat,
            "longitude" to centerLng,
            "radius" to radiusVal,
        )
        // Null when no member is selected, which leaves the zone untargeted.
        val targetUserId = selectedRadarMember?.userId
        // Role checks ignore case, so "Admin" or "SUPER_ADMIN" skip this block and never add a
        // target.
        if (
            !userRole.equals("admin", ignoreCase = true) &&
            !userRole.equals("super_admin", ignoreCase = true) &&
            targetUserId != null
        ) {
            // Only target another user if a paired contact with that id allows geofences
            val canTarget = pairedContacts.component1().any {
                // Null capabilities count as no permission; a matching id with capabilities
                // ["chat"] yields false.
                it.id == targetUserId && it.capabilities?.contains("geofences") == true
            }
            if (canTarget) {
                // With no qualifying contact the request is still sent, just without a target.
                body["target_user_id"] = targetUserId
            }
        }
        apiService.createSafeZone("Bearer $cleanToken", body)
    } catch (e: Exception) {
        // Errors are logged and rethrown so callers can report the failure; cancellation propagates.
        Log.e("SafeZone", "Failed to create safe zone", e)
        throw e
    }
}
