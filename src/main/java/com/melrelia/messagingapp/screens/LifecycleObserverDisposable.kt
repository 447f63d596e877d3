/*
 * Disposable effect result that removes the given observer from the owner's lifecycle on dispose,
 * so it gets no more lifecycle events once the effect leaves composition.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
