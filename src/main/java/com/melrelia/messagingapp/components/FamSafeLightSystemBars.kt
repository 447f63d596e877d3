package com.melrelia.messagingapp.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.melrelia.messagingapp.ui.theme.alabaster

/**
 * Paints the status and navigation bars alabaster with dark icons while this is in composition,
 * and puts the previous look back when it leaves.
 */
@Composable
fun FamSafeLightSystemBars() {
    val view = LocalView.current
    DisposableEffect(view) {
        var context: Context? = view.context
        while (context is ContextWrapper && context !is Activity) {
            val baseContext = context.baseContext
            context = if (baseContext !== context) baseContext else null
        }
        // Without an Activity (previews, some tests) nothing is changed or restored.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val restore = FamSafeLightSystemBarsDisposable(
            oldStatus = controller?.isAppearanceLightStatusBars,
            oldNavigation = controller?.isAppearanceLightNavigationBars,
            statusColor = window?.statusBarColor,
            navigationColor = window?.navigationBarColor,
            controller = controller,
            window = window,
        )

        window?.statusBarColor = alabaster.toArgb()
        window?.navigationBarColor = alabaster.toArgb()
        controller?.isAppearanceLightStatusBars = true
        controller?.isAppearanceLightNavigationBars = true

        restore
    }
}
