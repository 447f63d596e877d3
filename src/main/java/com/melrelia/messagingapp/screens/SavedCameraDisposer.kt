/*
 * Copies the camera's current target latitude, longitude and zoom into the shared view model when
 * Compose disposes the effect. The ObjectRef lets the disposer read whichever CameraPositionState
 * was last assigned to it.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult

import com.melrelia.messagingapp.viewmodels.SharedMapViewModel
import com.google.maps.android.compose.CameraPositionState

import kotlin.jvm.internal.Ref

class SavedCameraDisposer(
    private val sharedMapViewModel: SharedMapViewModel,
    private val cameraPositionState: Ref.ObjectRef<CameraPositionState>
) : DisposableEffectResult {
    override fun dispose() {
        // element must be non-null at disposal, otherwise !! throws a NullPointerException and
        // nothing is saved.
        sharedMapViewModel.savedCameraLat = cameraPositionState.element!!.position.target.latitude
        sharedMapViewModel.savedCameraLng = cameraPositionState.element!!.position.target.longitude
        sharedMapViewModel.savedCameraZoom = cameraPositionState.element!!.position.zoom
    }
}
