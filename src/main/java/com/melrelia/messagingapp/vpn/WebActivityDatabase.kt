package com.melrelia.messagingapp.vpn

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// Counted web activity and its sealed upload batches survive process death until the server
// has taken them.
@Database(
    entities = [WebActivityRow::class, WebActivityOverflow::class, WebOutboxBatch::class],
    version = 1,
    exportSchema = false,
)
abstract class WebActivityDatabase : RoomDatabase() {
    abstract fun activity(): WebActivityDao

    companion object {
        @Volatile
        private var instance: WebActivityDatabase? = null

        fun get(context: Context): WebActivityDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                WebActivityDatabase::class.java,
                "web_activity.db"
            ).fallbackToDestructiveMigration(true)
                .fallbackToDestructiveMigrationOnDowngrade(true)
                .build().also { instance = it }
        }
    }
}
