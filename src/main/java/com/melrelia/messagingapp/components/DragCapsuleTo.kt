package com.melrelia.messagingapp.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Snaps the capsule to a drag [target] without animation, coerced so it stays within the
 * horizontal margins and the allowed vertical range.
 */
internal suspend fun dragCapsuleTo(
    anim: Animatable<Offset, AnimationVector2D>,
    target: Offset,
    dragMargin: Float,
    displayMetrics: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
    topMarginPx: Float,
    bottomMarginPx: Float,
) {
    // coerceIn throws when max < min, so the upper x bound is never allowed below dragMargin. For
    // example, width 300, capsule 280 and margin 16 give 4, which is raised to 16 and pins x at
    // 16.
    anim.snapTo(
        Offset(
            x = target.x.coerceIn(
                dragMargin,
                (width(displayMetrics) - capsuleSize.value.width - dragMargin).coerceAtLeast(dragMargin)
            ),
            y = target.y.coerceIn(
                minY(topMarginPx, displayMetrics),
                maxY(bottomMarginPx, displayMetrics, capsuleSize, topMarginPx)
            ),
        )
    )
}
