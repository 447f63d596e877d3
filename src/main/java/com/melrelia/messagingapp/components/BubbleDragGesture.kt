/*
 * Tracks dragging of a floating capsule. Each drag step adds its delta to the animated position
 * and hands the result to dragCapsuleTo. On release, the clamped y and the capsule's centre x
 * choose a placement through BubbleGeometry, and that placement is both animated to and saved. A
 * cancelled drag animates back to the caller's placement and saves nothing. All animation runs in
 * coroutines launched on the given scope, so the gesture callbacks themselves never suspend.
 */
package com.melrelia.messagingapp.components

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.melrelia.messagingapp.utils.BubbleGeometry
import com.melrelia.messagingapp.utils.BubblePlacement
import com.melrelia.messagingapp.utils.FloatingBubblePosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectBubbleDrag(
    dragging: MutableState<Boolean>,
    position: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    context: Context,
    topGap: Float,
    area: State<DoubleArray>,
    dockGap: Float,
    capsuleSize: MutableState<IntSize>,
    edge: Float,
    placement: BubblePlacement,
    dragMargin: Float
) {
    // The dragging flag is set on start and cleared on both end and cancel, so it cannot stay true
    // after the gesture finishes.
    detectDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                dragging.value = false
                val rawY =
                    position.value.y.coerceIn(
                        minY(topGap, area),
                        maxY(dockGap, area, capsuleSize, topGap)
                    )
                val releasePlacement =
                    BubbleGeometry.placementFor(
                        rawY = rawY,
                        centerX = position.value.x + capsuleSize.value.width / 2f,
                        top = bandTop(area),
                        height = bandHeight(area),
                        screenWidth = width(area),
                        capsuleHeight = capsuleSize.value.height.toFloat()
                    )
                scope.launch {
                    // The placement is saved right after this coroutine is launched, not after the
                    // animation finishes, so it is saved even if the animation is later cancelled.
                    animateCapsuleToNext(
                        anim = position,
                        next = releasePlacement,
                        resting = rawY,
                        width = edge,
                        displayMetrics = area,
                        capsuleSize = capsuleSize
                    )
                }
                FloatingBubblePosition.save(context, releasePlacement)
            },
            onDragCancel = {
                dragging.value = false
                scope.launch {
                    // The caller's placement is used here rather than one computed from the
                    // release point.
                    animateCapsuleToPlacement(
                        anim = position,
                        placement = placement,
                        topMarginPx = topGap,
                        displayMetrics = area,
                        capsuleSize = capsuleSize,
                        bottomMarginPx = dockGap,
                        width = edge
                    )
                }
            }
        ) { change: PointerInputChange, dragAmount: Offset ->
            change.consume()
            // The target is based on the position at the time of this event. For example, x=100
            // with a drag delta of x=12 gives a target x of 112.
            val target = position.value + dragAmount
            // Each drag event launches its own coroutine with its own target.
            scope.launch {
                dragCapsuleTo(
                    anim = position,
                    target = target,
                    dragMargin = dragMargin,
                    displayMetrics = area,
                    capsuleSize = capsuleSize,
                    topMarginPx = topGap,
                    bottomMarginPx = dockGap
                )
            }
        }
}
