package com.melrelia.messagingapp.repository

import com.melrelia.messagingapp.local.MessageEntity

internal class SaveIncomingBlock(
    private val repository: ChatRepository,
    private val incoming: MessageEntity,
) {
                suspend fun save() {
                    val current = repository.dao.find(incoming.id)
                    // Keeps the stored media path when the incoming one is null; serverId comes
                    // from the stored row, or from the incoming message when none is stored.
                    repository.dao.insertMessage(
                        incoming.copy(
                            localMediaPath = incoming.localMediaPath ?: current?.localMediaPath,
                            serverId = current?.serverId ?: incoming.serverId,
                        )
                    )
                }
            }
