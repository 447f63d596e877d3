/*
 * Shared dp spacing scale, rising from 4 to 32, for consistent layout gaps.
 */
package com.melrelia.messagingapp.components

import androidx.compose.ui.unit.dp

object FamSafeSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val group = 20.dp
    val section = 24.dp
    val major = 32.dp
}
