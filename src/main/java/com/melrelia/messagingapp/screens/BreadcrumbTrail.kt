package com.melrelia.messagingapp.screens

/**
 * The finished Location History trail for the sheet to draw — the pure UI
 * model between [Breadcrumbs] and the canvas composable. Immutable.
 *
 * [segments] is split wherever consecutive points are more than 15 minutes
 * apart so the line does not invent movement across a gap.
 *
 * @property segments Time-contiguous runs of points, each ascending in time.
 * @property points Every point, flattened in time order.
 * @property segmentStarts The point index where each segment after the first begins.
 */
data class BreadcrumbTrail(val segments: List<List<TrailPoint>>) {
    /**
     * The indices in segmentStarts refer to this list. For example, segment sizes 3, 2 and 4 give
     * starts {3, 5}.
     */
    val points: List<TrailPoint> = segments.flatten()

    /**
     * The point index where each segment after the first begins — where a gap
     * separator is drawn. Precomputed once from [segments].
     */
    val segmentStarts: Set<Int> =
        segments.runningFold(0) { acc, segment -> acc + segment.size }
            .drop(1).dropLast(1).toSet()

    /**
     * Empty also covers a trail whose segments hold no points.
     */
    val isEmpty: Boolean get() = points.isEmpty()

    /** How many gaps separate the segments (drawn as separators, not lines). */
    val gaps: Int get() = (segments.size - 1).coerceAtLeast(0)

    companion object {
        // Has no points, no gaps and no segment starts.
        val EMPTY = BreadcrumbTrail(emptyList())
    }
}
