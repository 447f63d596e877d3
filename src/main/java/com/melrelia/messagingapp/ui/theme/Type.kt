/*
 * Builds the app's Compose typography from three variable fonts, each registered once per listed
 * weight so a requested weight selects the matching axis value. The helpers fix letter spacing at
 * zero and turn size and line height into sp. Typography takes its styles by position, filling
 * display, headline, title, body and label slots from large to small.
 */
package com.melrelia.messagingapp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrelia.messagingapp.R

/**
 * Only weights 600 to 800 are registered, which covers the Bold and ExtraBold that display styles
 * request.
 */
val DisplayFontFamily = variableFamily(R.font.plus_jakarta_sans, listOf(600, 700, 800))
val SansFontFamily = variableFamily(R.font.inter, listOf(400, 500, 600, 700))
val MonoFontFamily = variableFamily(R.font.jetbrains_mono, listOf(400, 500, 600, 700))

/**
 * For example, the tenth argument, bodyLarge, is 16sp text on a 24sp line. The three label slots
 * reuse the display family.
 */
val Typography = Typography(
    display(36, 40, FontWeight.ExtraBold),
    display(30, 36, FontWeight.ExtraBold),
    display(24, 32, FontWeight.ExtraBold),
    display(24, 32),
    display(20, 28),
    display(18, 28),
    display(16, 24, FontWeight.ExtraBold),
    display(14, 20),
    display(12, 16),
    body(16, 24),
    body(12, 16),
    body(11, 16),
    display(12, 16),
    display(11, 16),
    display(10, 14)
)

// One variable font file, registered once per weight with a matching weight axis.
@OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
private fun variableFamily(resource: Int, weights: List<Int>) = FontFamily(
    weights.map { weight ->
        Font(resource, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))
    }
)

/**
 * The default Bold is weight 700, which is one of the registered display weights.
 */
internal fun display(size: Int, height: Int, weight: FontWeight = FontWeight.Bold) = TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = DisplayFontFamily, letterSpacing = 0.sp, lineHeight = height.sp)
internal fun body(size: Int, height: Int) = TextStyle(fontSize = size.sp, fontWeight = FontWeight.Normal, fontFamily = SansFontFamily, letterSpacing = 0.sp, lineHeight = height.sp)
/**
 * Monospaced counterpart of display, always Bold.
 */
internal fun mono(size: Int, height: Int) = TextStyle(fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = MonoFontFamily, letterSpacing = 0.sp, lineHeight = height.sp)
