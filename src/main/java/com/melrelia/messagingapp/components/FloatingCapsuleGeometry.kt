/*
 * Pixel helpers that turn the capsule's stored area and measured size into vertical bounds and
 * resting coordinates. The area and size are read through Compose State, so code reading them in a
 * snapshot-observed scope sees updates.
 */
package com.melrelia.messagingapp.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.melrelia.messagingapp.utils.BubbleGeometry
import com.melrelia.messagingapp.utils.BubblePlacement
import kotlin.math.max

/*
 * The in-app capsule's area is held as [screen width, band top, band height] in pixels.
 */

internal val FcEase: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * getOrElse returns 0 for a missing slot, so an empty or short area array yields zeros instead of
 * throwing.
 */
internal fun width(area: State<DoubleArray>): Float = area.value.getOrElse(0) { 0.0 }.toFloat()

internal fun bandTop(area: State<DoubleArray>): Float = area.value.getOrElse(1) { 0.0 }.toFloat()

internal fun bandHeight(area: State<DoubleArray>): Float = area.value.getOrElse(2) { 0.0 }.toFloat()

internal fun minY(topGap: Float, area: State<DoubleArray>): Float = bandTop(area) + topGap

/**
 * max keeps the lower limit from rising above minY. With band top 100, band height 300, capsule
 * height 250, dock gap 20 and top gap 40, the raw value is 130, so 140 is returned.
 */
internal fun maxY(
    dockGap: Float,
    area: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
    topGap: Float,
): Float = max(
    minY(topGap, area),
    bandTop(area) + bandHeight(area) - capsuleSize.value.height - dockGap,
)

/** Resting x: [edge] pixels in from the side the placement names. */
internal fun restingX(
    edge: Float,
    area: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
    placement: BubblePlacement,
): Float = if (placement.rightSide) {
    (width(area) - capsuleSize.value.width - edge).coerceAtLeast(edge)
} else {
    edge
}

internal fun restingY(
    area: State<DoubleArray>,
    capsuleSize: MutableState<IntSize>,
    topMarginPx: Float,
    bottomMarginPx: Float,
    placement: BubblePlacement,
): Float = BubbleGeometry.capsuleTop(
    placement,
    bandTop(area),
    bandHeight(area),
    capsuleSize.value.height.toFloat(),
    topMarginPx,
    maxY(bottomMarginPx, area, capsuleSize, topMarginPx),
)
