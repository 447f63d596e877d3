/*
 * Closes the wrapped AutoCloseable when Compose disposes the effect that returned this object.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult

class BindingDisposer(
    private val binding: AutoCloseable,
) : DisposableEffectResult {
    override fun dispose() {
        binding.close()

    }
}
