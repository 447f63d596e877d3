package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// Keeps tamper events in an SQLite file so they survive process death; an event is deleted
// only once it is acknowledged.
@Database(entities = [TamperEvent::class], version = 1, exportSchema = false)
abstract class TamperEventDatabase : RoomDatabase() {
    abstract fun events(): TamperEventDao

    companion object {
        @Volatile
        private var instance: TamperEventDatabase? = null

        /**
         * The volatile read skips the lock once built; the second check under the lock stops two
         * threads building separate instances.
         */
        fun get(context: Context): TamperEventDatabase = instance ?: synchronized(this) {
            // Any version change, up or down, drops and recreates the table, losing unacknowledged
            // events.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                TamperEventDatabase::class.java,
                "tamper_events.db"
            ).fallbackToDestructiveMigration(true)
                .fallbackToDestructiveMigrationOnDowngrade(true)
                .build().also { instance = it }
        }
    }
}
