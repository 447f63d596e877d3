/*
 * Two stored RowScope composable lambdas, each drawing one fixed cobalt label, built once and
 * reused as row slot content.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrelia.messagingapp.ui.theme.cobalt

/**
 * Because it is a RowScope extension, it can only be invoked inside a Row-scoped slot.
 */
internal val hideTrailText: @Composable RowScope.() -> Unit = {
    Text("Hide trail", color = cobalt)
}

internal val tryAgainText: @Composable RowScope.() -> Unit = {
    Text("Try again", color = cobalt)
}
