/*
 * Opens a separate Room database for each user to hold that user's pending-location queue, and
 * caches the opened instances in a process-wide map keyed by user id.
 */
package com.melrelia.messagingapp.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.security.MessageDigest

@Database(entities = [PendingLocation::class], version = 1, exportSchema = false)
abstract class LocationQueueDatabase : RoomDatabase() {
    abstract fun locationQueueDao(): LocationQueueDao

    companion object {
        private val instances = mutableMapOf<String, LocationQueueDatabase>()

        /**
         * Synchronized so that concurrent callers for the same user share one instance. A blank
         * userId throws IllegalArgumentException, and cached instances are never removed.
         */
        @Synchronized
        fun get(context: Context, userId: String): LocationQueueDatabase {
            require(userId.isNotBlank())
            return instances.getOrPut(userId) {
                // One database file per user, named by the SHA-256 hex of the user id
                val hash = MessageDigest.getInstance("SHA-256")
                    .digest(userId.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                // When the schema version changes in either direction, the queued locations are
                // wiped instead of migrated.
                Room.databaseBuilder(
                    context.applicationContext,
                    LocationQueueDatabase::class.java,
                    "location_queue_$hash.db"
                )
                    .fallbackToDestructiveMigration(true)
                    .fallbackToDestructiveMigrationOnDowngrade(true)
                    .build()
            }
        }
    }
}
