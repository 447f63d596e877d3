/*
 * Moves the capsule horizontally to another placement's resting x over a 260 ms eased tween, while
 * y goes to a value the caller supplies.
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
 * Animates the capsule to [next]'s resting x while moving it to the given vertical position.
 */
internal suspend fun animateCapsuleToNext(
    anim: Animatable<Offset, AnimationVector2D>,
    next: BubblePlacement,
    resting: Float,
    width: Float,
    displayMetrics: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
) {
    // Only x comes from restingX for next, so the vertical position need not be next's own resting
    // y.
    val target = Offset(
        x = restingX(width, displayMetrics, capsuleSize, next),
        y = resting
    )
    // animateTo suspends until the tween ends and cancels any animation already running on anim.
    anim.animateTo(target, tween(260, easing = FcEase))
}
