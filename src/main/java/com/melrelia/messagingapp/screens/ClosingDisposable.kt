/*
 * Compose effect result whose dispose releases the wrapped AutoCloseable through closeResource.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult

private class ClosingDisposable<T : AutoCloseable>(
    private val binding: T,
) : DisposableEffectResult {
    override fun dispose() {
        binding.closeResource()
    }
}
