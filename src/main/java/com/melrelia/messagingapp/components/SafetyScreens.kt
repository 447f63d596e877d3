/*
 * Lays out a full-screen, scrollable page on an alabaster background and recolors the host
 * Activity's system bars to match while that page is shown. SafetyPage first calls
 * SafetySystemBars, then places a width-capped column inside the safe-drawing insets and runs the
 * caller's content in it. SafetySystemBars finds the Activity behind the current view, saves its
 * bar colors and light-appearance flags, overrides them, and puts the saved values back when the
 * effect is disposed.
 */
package com.melrelia.messagingapp.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.melrelia.messagingapp.ui.theme.alabaster

val sosCrimson = Color(0xFFC92745)
val emergencyDeep = Color(0xFFA91836)

@Composable
fun SafetyPage(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    SafetySystemBars()
    Box(
        modifier = modifier.fillMaxSize().background(alabaster).safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column fills narrow screens but stops at 560dp on wide ones, where the TopCenter
        // alignment of the Box centers it; the padding comes after verticalScroll, so it scrolls
        // along with the content.
        Column(
            modifier =
                Modifier.widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
internal fun SafetySystemBars() {
    val view = LocalView.current
    // Keying on the view means a new view disposes the old effect, which restores the bars, before
    // the effect runs again.
    DisposableEffect(view) {
        // Unwrap the context chain until an Activity is found; a self-referencing wrapper ends the search.
        var context: Context? = view.context
        while (context is ContextWrapper && context !is Activity) {
            val baseContext = context.baseContext
            context = if (baseContext !== context) baseContext else null
        }
        val activity = context as? Activity
        val window = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        // These values are read before anything is overwritten so that onDispose can restore them;
        // when no Activity is found they are all null, and every later write becomes a no-op.
        val oldLightStatusBars = insetsController?.isAppearanceLightStatusBars
        val oldLightNavigationBars = insetsController?.isAppearanceLightNavigationBars
        val oldStatusBarColor = window?.statusBarColor
        val oldNavigationBarColor = window?.navigationBarColor

        window?.statusBarColor = alabaster.toArgb()
        window?.navigationBarColor = alabaster.toArgb()
        // Light appearance requests dark icons, which keeps them readable on the light bar color.
        insetsController?.isAppearanceLightStatusBars = true
        insetsController?.isAppearanceLightNavigationBars = true

        onDispose {
            // Both colors are non-null exactly when a window was found, so this check passes only
            // in that case.
            if (oldStatusBarColor != null && oldNavigationBarColor != null) {
                window?.statusBarColor = oldStatusBarColor
                window?.navigationBarColor = oldNavigationBarColor
            }
            if (oldLightStatusBars != null) {
                insetsController?.isAppearanceLightStatusBars = oldLightStatusBars
            }
            if (oldLightNavigationBars != null) {
                insetsController?.isAppearanceLightNavigationBars = oldLightNavigationBars
            }
        }
    }
}
