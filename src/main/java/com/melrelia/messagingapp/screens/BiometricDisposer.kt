/*
 * Cancels the held BiometricHelper when its Compose DisposableEffect is disposed; a null helper
 * does nothing.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult

import com.melrelia.messagingapp.utils.BiometricHelper

private class BiometricDisposer(val biometric: BiometricHelper?) :
    DisposableEffectResult {
    override fun dispose() {
        biometric?.cancel()
    }
}
