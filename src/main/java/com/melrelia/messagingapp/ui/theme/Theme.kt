/*
 * Builds the app's Material 3 theme from fixed light and dark color schemes made of the palette
 * constants, the platform's dynamic schemes, and one set of rounded shapes. MessagingAppTheme
 * picks a scheme and passes it to MaterialTheme with Typography and the content.
 */
package com.melrelia.messagingapp.ui.theme

import android.os.Build

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Roles not listed keep the lightColorScheme defaults, and error is a literal rather than a named
 * constant.
 */
private val LightColorScheme = lightColorScheme(
    primary = Cobalt,
    onPrimary = Surface,
    primaryContainer = BlueFaint,
    onPrimaryContainer = Cobalt,

    secondary = Emerald,
    onSecondary = Obsidian,
    secondaryContainer = BlueFaint,
    onSecondaryContainer = Cobalt,

    tertiary = Amber,
    onTertiary = Obsidian,
    tertiaryContainer = GreenFaint,
    onTertiaryContainer = Obsidian,

    background = Alabaster,
    onBackground = Obsidian,
    surface = Surface,
    onSurface = Obsidian,
    surfaceVariant = Alabaster,
    onSurfaceVariant = Slate,

    inverseSurface = Obsidian,
    inverseOnSurface = Surface,

    error = Color(0xFFB84240),
    onError = Surface,

    outline = Slate,
    outlineVariant = Obsidian.copy(alpha = 0.07f)
)

/**
 * Sets fewer roles than the light scheme, so containers and inverse colors fall back to
 * darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Cobalt,
    onPrimary = Surface,

    secondary = Emerald,
    onSecondary = Obsidian,

    tertiary = Amber,
    onTertiary = Obsidian,

    background = Obsidian,
    onBackground = Surface,
    surface = Charcoal,
    onSurface = Surface,
    surfaceVariant = Charcoal,
    onSurfaceVariant = Alabaster,

    error = Coral,
    onError = Obsidian,
    outline = Slate
)


@Composable
fun MessagingAppTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false, //Set to False so own colors are used
    content: @Composable () -> Unit
) {
    // Dynamic colors are used only when requested and on API 31 (S) or newer; for example,
    // dynamicColor=true on API 30 with darkTheme=false yields LightColorScheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The Context is read only in this branch, because the dynamic scheme builders need
            // it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(9.dp),
            small = RoundedCornerShape(13.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(26.dp)
        ),
        typography = Typography,
        content = content
    )
}
