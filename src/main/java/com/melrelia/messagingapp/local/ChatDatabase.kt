/*
 * Defines the Room database holding messages, app usage logs and app rules, and hands out one
 * instance per user id. getDatabase caches each built instance in a map, so repeated calls for the
 * same user share one database. It is synchronized so two threads cannot build the same database
 * twice. Upgrades from versions 1 and 2 go through the explicit migrations; any other missing
 * path, or a downgrade, drops and recreates the tables.
 */
package com.melrelia.messagingapp.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.security.MessageDigest

/**
 * exportSchema writes the schema for each version; raising the version needs a matching migration,
 * or the destructive fallback applies.
 */
@androidx.room.Database(
    entities = [
        MessageEntity::class,
        AppUsageLog::class,
        AppRuleEntity::class,
        AppRuleStateEntity::class
    ],
    version = 3,
    exportSchema = true
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun appUsageDao(): AppUsageDao
    abstract fun appRuleDao(): AppRuleDao

    companion object {
        /**
         * Keyed by the raw user id and only touched inside the synchronized getDatabase.
         */
        private val instances = mutableMapOf<String, ChatDatabase>()
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS app_usage_logs (
                    id TEXT NOT NULL PRIMARY KEY,
                    package_name TEXT NOT NULL,
                    usage_minutes REAL NOT NULL,
                    recorded_at INTEGER NOT NULL,
                    usage_date TEXT NOT NULL,
                    total_usage_millis INTEGER NOT NULL,
                    is_synced INTEGER NOT NULL DEFAULT 0)""".trimIndent()
                )
                // Index names follow Room's index_<table>_<columns> pattern, so they match the
                // indices declared on AppUsageLog and the schema check after migration passes.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_app_usage_logs_is_synced ON app_usage_logs(is_synced)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_app_usage_logs_usage_date_package_name ON app_usage_logs(usage_date, package_name)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS app_rules (
                    packageName TEXT NOT NULL PRIMARY KEY, categoryId TEXT, categoryBlocked INTEGER NOT NULL,
                    dailyTimeLimitMinutes INTEGER, isBlocked INTEGER NOT NULL)""".trimIndent()
                )
                // IF NOT EXISTS lets the migration run on a database that already has these
                // tables.
                db.execSQL("CREATE TABLE IF NOT EXISTS app_rule_states (id INTEGER NOT NULL PRIMARY KEY, revision INTEGER NOT NULL)")
            }
        }

        @Synchronized
        fun getDatabase(context: Context, userId: String): ChatDatabase {
            // A blank id throws IllegalArgumentException before any file is opened.
            require(userId.isNotBlank()) { "An authenticated user is required for chat storage" }
            instances[userId]?.let { return it }

            // Each user gets a separate database file named by the SHA-256 hex of the user id
            val hashedUserId = MessageDigest.getInstance("SHA-256")
                .digest(userId.toByteArray())
                .joinToString("") { "%02x".format(it) }

            return Room.databaseBuilder(
                context.applicationContext,
                ChatDatabase::class.java,
                "chat_$hashedUserId.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .fallbackToDestructiveMigration(true)
                .fallbackToDestructiveMigrationOnDowngrade(true)
                .build()
                .also { instances[userId] = it }
        }
    }
}
