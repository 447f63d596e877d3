/*
 * Declares the event queue: a batch insert that fails on a duplicate id, reads of an owner's 100
 * oldest events, and deletion of one event by id.
 */
package com.melrelia.messagingapp.tamper

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TamperEventDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(events: List<TamperEvent>)

    @Query("SELECT * FROM tamper_events WHERE ownerId = :owner ORDER BY detectedAt, id LIMIT 100")
    suspend fun pending(owner: String): List<TamperEvent>

    @Query("DELETE FROM tamper_events WHERE id = :id")
    suspend fun acknowledge(id: String)
}
