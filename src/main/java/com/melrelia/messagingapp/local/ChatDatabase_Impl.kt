/*
 * Room database class behind ChatDatabase, holding four tables: messages, app_usage_logs,
 * app_rules and app_rule_states. Its open delegate creates the tables on first open, checks on
 * every open that the real tables match the expected ones, and starts invalidation tracking. The
 * DAO accessors each build one DAO on first use and pass it this database, so all DAOs share its
 * connections and its invalidation tracker. The tracker and clearAllTables name the same four
 * tables.
 */
package com.melrelia.messagingapp.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class ChatDatabase_Impl : ChatDatabase() {
  /**
   * Each DAO is built once, on first access, and the same instance is returned after that.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _appUsageDao: Lazy<AppUsageDao> = lazy {
    AppUsageDao_Impl(this)
  }

  private val _appRuleDao: Lazy<AppRuleDao> = lazy {
    AppRuleDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 3; the first hash string is the same one that createAllTables writes
    // into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "ac8458172d097799d72af6dc43421426", "6acf1027cb662ab5c6fef77d1755403f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullable Kotlin fields become columns without NOT NULL; booleans and timestamps are
        // stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `senderId` TEXT NOT NULL, `recipientId` TEXT, `groupId` TEXT, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `status` TEXT NOT NULL, `senderUsername` TEXT NOT NULL, `reactionsJson` TEXT NOT NULL, `localMediaPath` TEXT, `serverId` TEXT, `isLegacy` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `sentAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_usage_logs` (`id` TEXT NOT NULL, `package_name` TEXT NOT NULL, `usage_minutes` REAL NOT NULL, `recorded_at` INTEGER NOT NULL, `usage_date` TEXT NOT NULL, `total_usage_millis` INTEGER NOT NULL, `is_synced` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // This index serves the is_synced = 0 lookup for unsynced usage rows.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_usage_logs_is_synced` ON `app_usage_logs` (`is_synced`)")
        // This index matches the daily-totals query, which filters on usage_date and groups by
        // package_name.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_usage_logs_usage_date_package_name` ON `app_usage_logs` (`usage_date`, `package_name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_rules` (`packageName` TEXT NOT NULL, `categoryId` TEXT, `categoryBlocked` INTEGER NOT NULL, `dailyTimeLimitMinutes` INTEGER, `isBlocked` INTEGER NOT NULL, PRIMARY KEY(`packageName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_rule_states` (`id` INTEGER NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The stored identity hash lets later opens detect that the schema has changed.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ac8458172d097799d72af6dc43421426')")
      }

      // Drops only the four data tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `app_usage_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `app_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `app_rule_states`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection; observing Flows such as
        // AppRuleDao.observe depend on it to learn about table changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any FTS sync triggers before migrations run, so they cannot interfere with the
        // migration steps.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the real one from the connection, and
      // stops at the first mismatch with a message showing both versions; tables are checked in
      // the order messages, app_usage_logs, app_rules, app_rule_states.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, not-null flag, primary-key position (1 for
        // the only key column, 0 for all others), default value, and origin.
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("recipientId", TableInfo.Column("recipientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderUsername", TableInfo.Column("senderUsername", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localMediaPath", TableInfo.Column("localMediaPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isLegacy", TableInfo.Column("isLegacy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        // read() takes the table's real columns, foreign keys and indices from SQLite so they can
        // be compared with the expected description above.
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.melrelia.messagingapp.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsAppUsageLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppUsageLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("package_name", TableInfo.Column("package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("usage_minutes", TableInfo.Column("usage_minutes", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("recorded_at", TableInfo.Column("recorded_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("usage_date", TableInfo.Column("usage_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("total_usage_millis", TableInfo.Column("total_usage_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageLogs.put("is_synced", TableInfo.Column("is_synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppUsageLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppUsageLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; these must match the
        // CREATE INDEX statements exactly or validation fails.
        _indicesAppUsageLogs.add(TableInfo.Index("index_app_usage_logs_is_synced", false, listOf("is_synced"), listOf("ASC")))
        _indicesAppUsageLogs.add(TableInfo.Index("index_app_usage_logs_usage_date_package_name", false, listOf("usage_date", "package_name"), listOf("ASC", "ASC")))
        val _infoAppUsageLogs: TableInfo = TableInfo("app_usage_logs", _columnsAppUsageLogs, _foreignKeysAppUsageLogs, _indicesAppUsageLogs)
        val _existingAppUsageLogs: TableInfo = read(connection, "app_usage_logs")
        if (!_infoAppUsageLogs.equals(_existingAppUsageLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_usage_logs(com.melrelia.messagingapp.local.AppUsageLog).
              | Expected:
              |""".trimMargin() + _infoAppUsageLogs + """
              |
              | Found:
              |""".trimMargin() + _existingAppUsageLogs)
        }
        val _columnsAppRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppRules.put("packageName", TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppRules.put("categoryId", TableInfo.Column("categoryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppRules.put("categoryBlocked", TableInfo.Column("categoryBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppRules.put("dailyTimeLimitMinutes", TableInfo.Column("dailyTimeLimitMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppRules.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppRules: TableInfo = TableInfo("app_rules", _columnsAppRules, _foreignKeysAppRules, _indicesAppRules)
        // If the app_rules columns differ in type, nullability or primary key from what
        // AppRuleDao_Impl binds and reads, validation fails here.
        val _existingAppRules: TableInfo = read(connection, "app_rules")
        if (!_infoAppRules.equals(_existingAppRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_rules(com.melrelia.messagingapp.local.AppRuleEntity).
              | Expected:
              |""".trimMargin() + _infoAppRules + """
              |
              | Found:
              |""".trimMargin() + _existingAppRules)
        }
        val _columnsAppRuleStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppRuleStates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppRuleStates.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppRuleStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppRuleStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppRuleStates: TableInfo = TableInfo("app_rule_states", _columnsAppRuleStates, _foreignKeysAppRuleStates, _indicesAppRuleStates)
        val _existingAppRuleStates: TableInfo = read(connection, "app_rule_states")
        if (!_infoAppRuleStates.equals(_existingAppRuleStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_rule_states(com.melrelia.messagingapp.local.AppRuleStateEntity).
              | Expected:
              |""".trimMargin() + _infoAppRuleStates + """
              |
              | Found:
              |""".trimMargin() + _existingAppRuleStates)
        }
        // Reached only when all four tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the tables named here can be observed; a new table must be added here too, or Flows
    // over it will never be re-run.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "app_usage_logs", "app_rules", "app_rule_states")
  }

  public override fun clearAllTables() {
    // false tells Room that no foreign keys need handling while clearing, which fits the schema,
    // since none of the four tables declares any.
    super.performClear(false, "messages", "app_usage_logs", "app_rules", "app_rule_states")
  }

  /**
   * Maps each DAO type to the converter classes it needs; AppRuleDao_Impl reports an empty list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppUsageDao::class, AppUsageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppRuleDao::class, AppRuleDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so a change in version needs migrations added elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built instance for its DAO.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun appUsageDao(): AppUsageDao = _appUsageDao.value

  public override fun appRuleDao(): AppRuleDao = _appRuleDao.value
}
