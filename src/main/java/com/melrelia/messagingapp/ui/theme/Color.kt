/*
 * Defines the app's palette as top-level Color constants, lowercase aliases that reuse them, one
 * gradient brush and the VisionColors group, all used by the color schemes in Theme.kt.
 */
package com.melrelia.messagingapp.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val Alabaster = Color(0xFFF7F9FC)
val Surface = Color(0xFFFFFFFF)
val Obsidian = Color(0xFF13243C)
val Charcoal = Color(0xFF2C3E57)
val Slate = Color(0xFF617287)
val Cobalt = Color(0xFF346AF1)
val Emerald = Color(0xFF2AB389)
val Amber = Color(0xFFE6A340)
val Coral = Color(0xFFEF5F5C)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val DesignLine = Color(0xFFE7EDF4)

val BlueFaint = Color(0xFFECF2FF)
val Lime = Color(0xFFCBF47D)
val GreenFaint = Color(0xFFE8F9F2)
val RedFaint = Color(0xFFFFF0EE)

/**
 * These names are aliases, so changing Obsidian, Charcoal or Slate changes them too.
 */
val ink = Obsidian
val inkSecondary = Charcoal
val inkSoft = Slate
val hint = Color(0xFFF1F5F9)
val red = Color(0xFFB84240)
val crimson = Color(0xFFC92745)
val CVibe = Cobalt

val Navy800 = Color(0xFF1B2E4A)
val Gray400 = Color(0xFF94A3B8)
val Gray500 = Color(0xFF64748B)
val Blue500 = Color(0xFF3B7BF5)
val Purple500 = Color(0xFF6343AC)

/**
 * Stops run top to bottom, with Obsidian in the middle.
 */
val OceanGradient = Brush.verticalGradient(listOf(Color(0xFF1A3358), Obsidian, Color(0xFF0B1626)))

object VisionColors {
    val Obsidian = Color(0xFF13243C)
    // The top byte of each literal is alpha, so this and GlassBorder are translucent white.
    val SurfaceGlass = Color(0x14FFFFFF)
    val GlassBorder = Color(0x1FFFFFFF)
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFBDCEE0)
    val TextTertiary = Color(0xFF8EA0B6)
    val EmeraldGlow = Color(0xFF34D39E)
    // Error refers to Coral, while Obsidian here repeats its literal, so only Error follows edits
    // to the top-level value.
    val Error = Coral
}
