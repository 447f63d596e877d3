/*
 * Stores each emitted hidden-for-app flag on the bubble service before reapplying its window and
 * resyncing the map feed.
 */
package com.melrelia.messagingapp.services

import kotlinx.coroutines.flow.FlowCollector

internal class HiddenStateCollector<T>(
    private val service: FloatingBubbleService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.hiddenForApp = value
        service.applyWindow()
        service.syncMapFeed()
    }
}
