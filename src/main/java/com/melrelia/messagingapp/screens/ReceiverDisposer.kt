/*
 * Unregisters a LocationProvidersReceiver from the activity when Compose disposes the effect that
 * returned this object.
 */
package com.melrelia.messagingapp.screens

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReceiverDisposer(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val locationUpdateReceiver: LocationProvidersReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // The cast assumes context is a ComponentActivity; a failed cast, or an exception from
        // unregisterReceiver, is swallowed so that disposal itself does not throw.
        try { (context as ComponentActivity).unregisterReceiver(locationUpdateReceiver) } catch (_: Throwable) { }
    }
}
