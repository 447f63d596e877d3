/*
 * Animates the capsule to a placement's full resting spot, computing both x and y, with the same
 * 260 ms FcEase tween as animateCapsuleToNext.
 */
package com.melrelia.messagingapp.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.melrelia.messagingapp.utils.BubblePlacement

/**
 * Animates the capsule to its resting position for [placement].
 */
internal suspend fun animateCapsuleToPlacement(
    anim: Animatable<Offset, AnimationVector2D>,
    placement: BubblePlacement,
    width: Float,
    displayMetrics: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
    topMarginPx: Float,
    bottomMarginPx: Float,
) {
    // Unlike animateCapsuleToNext, y comes from restingY, using the display metrics, the measured
    // capsule size and both margins, so the capsule lands at the placement's own height.
    val target = Offset(
        x = restingX(width, displayMetrics, capsuleSize, placement),
        y = restingY(
            displayMetrics,
            capsuleSize,
            topMarginPx,
            bottomMarginPx,
            placement,
        ),
    )
    // animateTo suspends the caller until the target is reached, and starting it cancels any
    // animation still running on anim.
    anim.animateTo(target, tween(260, easing = FcEase))
}
