/*
 * Suspends while the map camera held in the shared reference animates over 800 ms to the given
 * location, at zoom level 15.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.LocationDto
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlin.jvm.internal.Ref

suspend fun animateToLocation(
    cameraPositionState: Ref.ObjectRef<CameraPositionState>,
    loc: LocationDto,
) {
    // The ref's element is read when the call runs, so whatever camera state the ref holds at that
    // moment is animated.
    cameraPositionState.element.animate(
        CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 15f),
        800,
    )
}
