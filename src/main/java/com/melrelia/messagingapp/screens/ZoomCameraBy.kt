/*
 * Suspends while the camera held in the reference animates a relative zoom by delta: positive
 * zooms in, negative zooms out.
 */
package com.melrelia.messagingapp.screens

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState
import kotlin.jvm.internal.Ref

suspend fun zoomCameraBy(
    cameraPositionState: Ref.ObjectRef<CameraPositionState>,
    delta: Float,
) {
    // No duration is passed, so animate's default applies.
    cameraPositionState.element.animate(CameraUpdateFactory.zoomBy(delta))
}
