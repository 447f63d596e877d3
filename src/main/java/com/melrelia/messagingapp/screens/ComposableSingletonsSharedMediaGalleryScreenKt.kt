/*
 * Keeps one composable lambda that draws a back arrow tinted Obsidian and labelled "Back" for
 * accessibility, so callers can share a single instance.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.melrelia.messagingapp.ui.theme.Obsidian

@Suppress("unused", "UNUSED_PARAMETER")
object ComposableSingletonsSharedMediaGalleryScreenKt {
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint = Obsidian)
  }
}
