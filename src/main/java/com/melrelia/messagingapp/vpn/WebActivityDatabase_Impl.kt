package com.melrelia.messagingapp.vpn

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class WebActivityDatabase_Impl : WebActivityDatabase() {
  private val _webActivityDao: Lazy<WebActivityDao> = lazy {
    WebActivityDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "0460b28f408de83b7a1e66757e8ac823", "fa6e7e8e37da9644105a065c6b5b1b2e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `web_activity` (`owner` TEXT NOT NULL, `day` TEXT NOT NULL, `domain` TEXT NOT NULL, `category` TEXT, `requests` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `lastAt` INTEGER NOT NULL, `tzOffsetMinutes` INTEGER NOT NULL, PRIMARY KEY(`owner`, `day`, `domain`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `web_activity_overflow` (`owner` TEXT NOT NULL, `day` TEXT NOT NULL, `contacts` INTEGER NOT NULL, PRIMARY KEY(`owner`, `day`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `web_outbox` (`batchId` TEXT NOT NULL, `owner` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, `items` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `lastError` TEXT, PRIMARY KEY(`batchId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0460b28f408de83b7a1e66757e8ac823')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `web_activity`")
        connection.execSQL("DROP TABLE IF EXISTS `web_activity_overflow`")
        connection.execSQL("DROP TABLE IF EXISTS `web_outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWebActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWebActivity.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("domain", TableInfo.Column("domain", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("requests", TableInfo.Column("requests", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("lastAt", TableInfo.Column("lastAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivity.put("tzOffsetMinutes", TableInfo.Column("tzOffsetMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWebActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWebActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWebActivity: TableInfo = TableInfo("web_activity", _columnsWebActivity, _foreignKeysWebActivity, _indicesWebActivity)
        val _existingWebActivity: TableInfo = TableInfo.Companion.read(connection, "web_activity")
        if (!_infoWebActivity.equals(_existingWebActivity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |web_activity(com.melrelia.messagingapp.vpn.WebActivityRow).
              | Expected:
              |""".trimMargin() + _infoWebActivity + """
              |
              | Found:
              |""".trimMargin() + _existingWebActivity)
        }
        val _columnsWebActivityOverflow: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWebActivityOverflow.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivityOverflow.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebActivityOverflow.put("contacts", TableInfo.Column("contacts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWebActivityOverflow: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWebActivityOverflow: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWebActivityOverflow: TableInfo = TableInfo("web_activity_overflow", _columnsWebActivityOverflow, _foreignKeysWebActivityOverflow, _indicesWebActivityOverflow)
        val _existingWebActivityOverflow: TableInfo = TableInfo.Companion.read(connection, "web_activity_overflow")
        if (!_infoWebActivityOverflow.equals(_existingWebActivityOverflow)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |web_activity_overflow(com.melrelia.messagingapp.vpn.WebActivityOverflow).
              | Expected:
              |""".trimMargin() + _infoWebActivityOverflow + """
              |
              | Found:
              |""".trimMargin() + _existingWebActivityOverflow)
        }
        val _columnsWebOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWebOutbox.put("batchId", TableInfo.Column("batchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("items", TableInfo.Column("items", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWebOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWebOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWebOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWebOutbox: TableInfo = TableInfo("web_outbox", _columnsWebOutbox, _foreignKeysWebOutbox, _indicesWebOutbox)
        val _existingWebOutbox: TableInfo = TableInfo.Companion.read(connection, "web_outbox")
        if (!_infoWebOutbox.equals(_existingWebOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |web_outbox(com.melrelia.messagingapp.vpn.WebOutboxBatch).
              | Expected:
              |""".trimMargin() + _infoWebOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingWebOutbox)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "web_activity", "web_activity_overflow", "web_outbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "web_activity", "web_activity_overflow", "web_outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(WebActivityDao::class, WebActivityDao_Impl.Companion.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun activity(): WebActivityDao = _webActivityDao.value
}
