/*
 * Copies one conversation's messages from the legacy store into the Room database, skipping
 * conversations already recorded in repository.migrated. run() builds the key, reads group or
 * direct legacy messages, and hands them to ImportConversationBlock inside one database
 * transaction. Only then does it set the key's flag, so if anything fails, nothing is flagged and
 * a later call tries again.
 */
package com.melrelia.messagingapp.repository

import android.util.Log
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class ImportConversation(
    private val targetId: String,
    private val repository: ChatRepository,
    private val isGroup: Boolean,
    private val username: String,
) {
                suspend fun run() {
                    // A blank id returns before taking the lock, so nothing is read or flagged.
                    if (targetId.isBlank()) return
                    try {
                        repository.migrationLock.withLock {
                            // For example, id 42 gives "group:42" or "direct:42", so a group and a
                            // direct chat with the same id are tracked separately.
                            val key = "${if (isGroup) "group" else "direct"}:$targetId"
                            // This check sits inside the lock, so a second caller for the same key
                            // sees the flag instead of importing twice.
                            if (repository.migrated.getBoolean(key, false)) return
                            val legacy = if (isGroup) {
                                repository.legacy.getGroupMessages(targetId)
                            } else {
                                repository.legacy.getMessagesBetween(repository.userId, targetId, username)
                            }
                            repository.database.withTransaction {
                                ImportConversationBlock(legacy, repository, targetId, isGroup).importAll()
                            }
                            // The flag is set only after the transaction returns without throwing.
                            repository.migrated.edit().putBoolean(key, true).apply()
                        }
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so it propagates rather than being logged as a
                        // skipped import.
                        throw cause
                    } catch (throwable: Exception) {
                        Log.w("ChatRepository", "Legacy conversation import skipped for $targetId", throwable)
                    }
                }
            }
