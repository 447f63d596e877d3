package com.melrelia.messagingapp.utils

import kotlin.math.max

/**
 * Converts between a saved [BubblePlacement] and pixel positions inside a vertical band.
 */
object BubbleGeometry {
    private const val DEFAULT_FRACTION = 0.35f

    fun valid(placement: BubblePlacement): BubblePlacement =
        placement.copy(
            fraction = placement.fraction.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: DEFAULT_FRACTION
        )

    /**
     * Capsule top for [placement] in a band starting at [top] of [height] pixels, kept at least
     * [gap] below the band top and no lower than [maxTop].
     */
    fun capsuleTop(
        placement: BubblePlacement,
        top: Float,
        height: Float,
        capsuleHeight: Float,
        gap: Float,
        maxTop: Float,
    ): Float {
        val range = (height - capsuleHeight).coerceAtLeast(0f)
        val low = top + gap
        val high = max(low, maxTop)
        return (top + valid(placement).fraction * range).coerceIn(low, high)
    }

    /** The inverse of [capsuleTop]: the side comes from the capsule's horizontal centre. */
    fun placementFor(
        rawY: Float,
        centerX: Float,
        top: Float,
        height: Float,
        screenWidth: Float,
        capsuleHeight: Float,
    ): BubblePlacement {
        val range = (height - capsuleHeight).coerceAtLeast(1f)
        return valid(
            BubblePlacement(
                rightSide = centerX >= screenWidth / 2f,
                fraction = (rawY - top) / range,
            )
        )
    }
}
