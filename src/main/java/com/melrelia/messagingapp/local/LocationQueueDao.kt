/*
 * Declares the Room queries for a queue of pending locations. They read the oldest entries first
 * up to a limit, insert with replace-on-conflict and return the row id, delete uploaded entries by
 * id, or clear the queue.
 */
package com.melrelia.messagingapp.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocationQueueDao {
    @Query("SELECT * FROM pending_locations ORDER BY timestamp ASC LIMIT :limit")
    suspend fun pending(limit: Int): List<PendingLocation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(location: PendingLocation): Long

    @Query("DELETE FROM pending_locations WHERE id IN (:ids)")
    suspend fun deleteUploaded(ids: List<Long>)

    @Query("DELETE FROM pending_locations")
    suspend fun clear()
}
