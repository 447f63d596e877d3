/*
 * Moves the camera exactly as animateToLocation does: an 800 ms animation to the location's
 * coordinates at zoom 15.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.LocationDto
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlin.jvm.internal.Ref

suspend fun animateToSelectedLocation(
    cameraPositionState: Ref.ObjectRef<CameraPositionState>,
    loc: LocationDto,
) {
    // The element is read at call time, so a camera state swapped into the ref earlier is the one
    // moved.
    cameraPositionState.element.animate(
        CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 15f),
        800,
    )
}
