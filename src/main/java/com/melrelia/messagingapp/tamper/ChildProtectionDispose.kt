/*
 * Supplies the cleanup for a Compose disposable effect: it unregisters the lifecycle observer and
 * closes the tamper overlay when the effect leaves composition.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the protection lifecycle listener and clears any open tamper overlay. */
private class ChildProtectionDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep getting lifecycle events after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
        TamperOverlay.dismiss(context)
    }
}
