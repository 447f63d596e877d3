/*
 * Copies each new non-null BubblePlacement into the bubble service and repositions the window only
 * while it is collapsed or hidden; null or unchanged placements are ignored entirely.
 */
package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.utils.BubblePlacement
import kotlinx.coroutines.flow.FlowCollector

internal class PlacementCollector<T>(
    private val service: FloatingBubbleService,
) : FlowCollector<BubblePlacement?> {
    override suspend fun emit(value: BubblePlacement?) {
        if (value != null && value != service.placement) {
            service.placement = value
            if (service.mode == FloatingBubbleService.WindowMode.COLLAPSED ||
                service.mode == FloatingBubbleService.WindowMode.HIDDEN
            ) {
                service.reposition()
            }
        }
    }
}
