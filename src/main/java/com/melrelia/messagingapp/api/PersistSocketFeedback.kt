/*
 * Passes a socket's send feedback for a locally identified message to the chat repository, and
 * records a trace failure if persisting it throws.
 */
package com.melrelia.messagingapp.api

import com.melrelia.messagingapp.crypto.ChatSendFeedback
import com.melrelia.messagingapp.crypto.ChatSendTrace
import com.melrelia.messagingapp.repository.ChatRepository
import java.util.concurrent.CancellationException

internal suspend fun persistSocketFeedback(
    chatRepository: ChatRepository,
    localId: String,
    feedback: ChatSendFeedback?,
    event: String
) {
    try {
        // The third argument is true for every event except message:saved.
        chatRepository.handleSendFeedback(
            localId,
            feedback,
            event != "message:saved"
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being traced as a failure.
        throw error
    } catch (error: Exception) {
        ChatSendTrace.android(localId).failure("socket.feedback.persist", error)
    }
}
