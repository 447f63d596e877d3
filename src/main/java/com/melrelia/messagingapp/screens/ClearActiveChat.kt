/*
 * Clears the shared active-chat marker when a disposable effect ends, but only if that chat was
 * expanded. Group chats clear the group id and other chats clear the user id.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult
import com.melrelia.messagingapp.utils.ActiveChatTracker

class ClearActiveChat(
    private val expanded: Boolean,
    private val isFloatingGroup: Boolean,
    private val floatingId: String,
): DisposableEffectResult {

    override fun dispose() {
        if (expanded) {
            if (isFloatingGroup) {
                // The id is compared first, so a different chat that became active in the meantime
                // stays marked.
                if (ActiveChatTracker.currentChatGroupId == floatingId) {
                    ActiveChatTracker.currentChatGroupId = null
                }
            } else {
                if (ActiveChatTracker.currentChatUserId == floatingId) {
                    ActiveChatTracker.currentChatUserId = null
                }
            }
        }
    }
}
