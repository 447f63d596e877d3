/*
 * Converts each legacy message to an entity marked isLegacy and passes it through
 * repository.decoded. The result is inserted only when no row with that id exists, so repeated
 * imports never overwrite stored rows.
 */
package com.melrelia.messagingapp.repository

import com.melrelia.messagingapp.screens.Message

internal class ImportConversationBlock(
    private val messages: List<Message>,
    private val repository: ChatRepository,
    private val targetId: String,
    private val isGroup: Boolean,
) {
                suspend fun importAll() {
                    messages.forEach { message ->
                        val entity = message.toEntity(repository.userId, targetId, isGroup).copy(isLegacy = true)
                        val decrypted = repository.decoded(entity)
                        if (repository.dao.find(decrypted.id) == null) repository.dao.insertMessage(decrypted)
                    }
                }
            }
