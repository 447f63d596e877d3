/*
 * Forwards every FloatingChatSnapshot the collected flow emits straight to the bubble service's
 * onState handler.
 */
package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.utils.FloatingChatSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class FloatingChatSnapshotCollector(
    private val service: FloatingBubbleService,
) : FlowCollector<FloatingChatSnapshot> {
    override suspend fun emit(value: FloatingChatSnapshot) {
        service.onState(value)
    }
}
