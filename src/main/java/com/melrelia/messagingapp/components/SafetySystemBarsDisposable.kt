/*
 * Puts back the light-bar flags and system-bar colors held in its constructor values when a
 * Compose disposable effect ends; every value is optional and handled separately.
 */
package com.melrelia.messagingapp.components

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class SafetySystemBarsDisposable(
    private val activity: Activity?,
    private val bars: WindowInsetsControllerCompat?,
    private val oldStatus: Boolean?,
    private val oldNavigation: Boolean?,
    private val oldStatusColor: Int?,
    private val window: Window?,
    private val oldNavigationColor: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null or already destroyed activity skips all four writes.
        if (activity == null || activity.isDestroyed) return
        // A null saved flag falls back to false instead of leaving the current appearance.
        bars?.isAppearanceLightStatusBars = oldStatus ?: false
        bars?.isAppearanceLightNavigationBars = oldNavigation ?: false
        // A null saved color leaves that bar's current color untouched.
        oldStatusColor?.let { window?.statusBarColor = it }
        oldNavigationColor?.let { window?.navigationBarColor = it }
    }
}
