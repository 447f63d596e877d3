package com.melrelia.messagingapp.components

import android.os.SystemClock
import android.util.Log

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.melrelia.messagingapp.utils.BubblePlacement

import kotlin.math.roundToInt

/**
 * Snaps the capsule to its resting position for [placement] and marks it as [placed].
 *
 * Does nothing while a drag is active or before the capsule has been measured. When debug
 * logging is enabled, the resulting geometry is logged.
 */
internal suspend fun snapCapsuleToResting(
    anim: Animatable<Offset, AnimationVector2D>,
    placement: BubblePlacement,
    dragActive: MutableState<Boolean>,
    capsuleSize: MutableState<IntSize>,
    width: Float,
    displayMetrics: State<DoubleArray>,
    topMarginPx: Float,
    bottomMarginPx: Float,
    placed: MutableState<Boolean>,
) {
    // A snap is skipped during a drag so it does not fight the pointer, and while the size is
    // still zero because no resting position can be worked out yet. In both cases placed keeps its
    // previous value.
    if (dragActive.value || capsuleSize.value == IntSize.Zero) return
    anim.snapTo(
        Offset(
            x = restingX(width, displayMetrics, capsuleSize, placement),
            y = restingY(
                displayMetrics,
                capsuleSize,
                topMarginPx,
                bottomMarginPx,
                placement,
            ),
        )
    )
    // This is set only after snapTo returns, so a cancelled snap never marks the capsule as
    // placed.
    placed.value = true
    // The check means the message string is built only when debug logging for this tag is on.
    if (Log.isLoggable("FloatingBubbleTransition", Log.DEBUG)) {
        Log.d(
            "FloatingBubbleTransition",
            "in-app-geometry bandTop=${bandTop(displayMetrics).roundToInt()}" +
                    " band=${bandHeight(displayMetrics).roundToInt()}" +
                    " capsuleTop=${anim.value.y.roundToInt()}" +
                    " capsuleH=${capsuleSize.value.height}" +
                    " x=${anim.value.x.roundToInt()}" +
                    " t=${SystemClock.uptimeMillis()}"
        )
    }
}
