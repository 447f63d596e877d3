/*
 * Springs a horizontal drag offset back to zero.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

private suspend fun animateOffsetBack(offsetX: Animatable<Float, AnimationVector1D>) {
    // Medium bouncy damping with stiffness 200 makes the value overshoot zero slightly before it
    // settles.
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring(Spring.DampingRatioMediumBouncy, 200f)
    )
}
