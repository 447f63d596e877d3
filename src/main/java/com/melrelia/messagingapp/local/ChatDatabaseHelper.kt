/*
 * Routes chat storage and lookup calls to a per-account ChatRepository, picking the account from
 * an explicit id, the session or saved preferences. Writes pass straight through with a direct or
 * group flag. Reads first import the conversation, then take one snapshot of the repository's
 * message flow and map its rows to screen messages.
 */
package com.melrelia.messagingapp.local

import android.content.Context
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.crypto.EncryptedChatAttachment
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.repository.toMessage
import com.melrelia.messagingapp.screens.Message
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.flow.first

/** Facade that delegates chat storage calls to the offline [ChatRepository]. */
class ChatDatabaseHelper(private val context: Context) {

    private fun repository(userId: String? = null): ChatRepository {
        // Falls back from the given id to the session id, then to the stored "user_id" preference.
        val effectiveUserId = userId
            ?: SessionManager.getUserId(context)
            ?: context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("user_id", null)
        // Throws IllegalArgumentException when none of the three sources yields an id.
        requireNotNull(effectiveUserId) { "No authenticated chat account" }
        return ChatRepository.get(context, effectiveUserId)
    }

    fun sendMessage(content: String, targetId: String, isGroup: Boolean) {
        // Always sends as the session account over whatever socket SocketManager currently holds.
        repository().send(content, targetId, isGroup, SocketManager.getSocket())
    }

    fun saveMessage(currentUserId: String, partnerId: String, msg: Message) {
        // Unlike group saves, this stores under the explicitly given account rather than the
        // session one.
        repository(currentUserId).save(msg, partnerId, isGroup = false)
    }

    fun saveGroupMessage(groupId: String, msg: Message) {
        repository().save(msg, groupId, isGroup = true)
    }

    fun updateMessageReactions(localId: String, reactions: Map<String, String>) {
        repository().updateReactions(localId, reactions)
    }

    fun updateLocalMediaPath(localId: String, localMediaPath: String) {
        repository().updateMedia(localId, localMediaPath)
    }

    suspend fun getMessagesBetween(currentUserId: String?, partnerId: String, partnerUsername: String): List<Message> {
        val repository = repository(currentUserId)
        repository.importConversation(partnerId, isGroup = false, username = partnerUsername)
        // first() reads only the current emission, so later changes are not included in the
        // returned list.
        return repository.getDirectMessages(partnerId).first().map { it.toMessage(partnerUsername) }
    }

    suspend fun getGroupMessages(groupId: String): List<Message> {
        val repository = repository()
        repository.importConversation(groupId, isGroup = true)
        return repository.getGroupMessages(groupId).first().map { it.toMessage() }
    }

    suspend fun getSharedMedia(currentUserId: String?, partnerId: String): List<String> {
        val repository = repository(currentUserId)
        repository.importConversation(partnerId, isGroup = false)
        // Walks messages in reverse order and keeps only "[IMAGE]" ones. It prefers the stored
        // local path. Otherwise it resolves the attachment from the text after the prefix, so
        // "[IMAGE]abc" resolves "abc".
        return repository.getDirectMessages(partnerId).first()
            .asReversed()
            .mapNotNull { message ->
                if (message.content.startsWith("[IMAGE]")) {
                    message.localMediaPath?.let { "file://$it" }
                        ?: runCatching {
                            EncryptedChatAttachment.resolve(
                                context,
                                message.content.removePrefix("[IMAGE]")
                            )
                        }.getOrNull()?.let { "file://$it" }
                } else {
                    null
                }
            }
    }
}
