package com.melrelia.messagingapp.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Role-specific [TextStyle]s for the header/nav/dock chrome.
 *
 * None of these styles sets a color; colors are applied where the text is drawn.
 */
object FamSafeTextStyles {

    /**
     * copy() replaces only letter spacing. The negative value tightens the heavy brand text.
     */
    val Brand: TextStyle = display(16, 16, FontWeight.ExtraBold).copy(letterSpacing = (-0.4).sp)

    val Avatar: TextStyle = display(12, 16)

    /**
     * The weight is set after body(), so Medium replaces whatever weight body() applies.
     */
    val HeaderSubtitle: TextStyle = body(11, 16).copy(fontWeight = FontWeight.Medium)

    val PersonaBadge: TextStyle = mono(9, 13)

    val HeaderAction: TextStyle = mono(10, 15)

    val DockLabel: TextStyle = display(10, 15)

    val DockBadge: TextStyle = mono(9, 13)

    @JvmField val avatar = Avatar
    @JvmField val personaBadge = PersonaBadge
    @JvmField val headerAction = HeaderAction
    @JvmField val dockLabel = DockLabel
}
