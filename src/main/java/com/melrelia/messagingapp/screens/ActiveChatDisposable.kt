/*
 * When the effect leaves composition, clears both ActiveChatTracker fields so that no chat user or
 * group stays marked as active.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult
import com.melrelia.messagingapp.utils.ActiveChatTracker

class ActiveChatDisposable : DisposableEffectResult {
    override fun dispose() {
        ActiveChatTracker.currentChatUserId = null
        ActiveChatTracker.currentChatGroupId = null
    }
}
