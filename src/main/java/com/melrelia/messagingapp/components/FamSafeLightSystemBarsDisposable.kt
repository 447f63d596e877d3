/*
 * Undoes a system-bar change when a Compose DisposableEffect leaves composition, writing each
 * saved light-appearance flag and bar colour back.
 */
package com.melrelia.messagingapp.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the system bar appearance and colours that were in place before the effect ran.
class FamSafeLightSystemBarsDisposable(
    private val oldStatus: Boolean?,
    private val oldNavigation: Boolean?,
    private val statusColor: Int?,
    private val navigationColor: Int?,
    private val controller: WindowInsetsControllerCompat?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved value, or a null controller or window, leaves that setting as it is, so
        // only the values that were captured get written back.
        oldStatus?.let { controller?.isAppearanceLightStatusBars = it }
        oldNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
        statusColor?.let { window?.statusBarColor = it }
        navigationColor?.let { window?.navigationBarColor = it }
    }
}
