/*
 * Supplies what Room needs to open the tamper event file: the SQL that creates the table and its
 * index, a check that the table on disk matches the entity, an invalidation tracker over
 * tamper_events, and one DAO built lazily. Room asks createOpenDelegate for the delegate when it
 * opens the file, runs createAllTables on a fresh file and onValidateSchema afterwards, and
 * refuses to open the file if validation fails. A version change has no migration here, so the
 * destructive fallback set in TamperEventDatabase.get drops the table through dropAllTables and
 * creates it again.
 */
package com.melrelia.messagingapp.tamper

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class TamperEventDatabase_Impl : TamperEventDatabase() {
  /**
   * lazy builds the DAO on the first events() call only and then returns that same instance to
   * every caller.
   */
  private val _tamperEventDao: Lazy<TamperEventDao> = lazy {
    TamperEventDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation; the first string is the identity hash that
    // createAllTables also writes to room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d4499130feb31a89e92f56f91b3225dc", "d06ae54291ce24aea80b5ecbb5cb0e50") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL because every entity field is a non-null Kotlin type; active
        // and detectedAt are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tamper_events` (`id` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `issue` TEXT NOT NULL, `active` INTEGER NOT NULL, `detectedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The index on ownerId then detectedAt matches pending's filter and its first sort key, so
        // an owner's oldest events can be read in index order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tamper_events_ownerId_detectedAt` ON `tamper_events` (`ownerId`, `detectedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row in room_master_table, holding the identity hash
        // that later opens compare against.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd4499130feb31a89e92f56f91b3225dc')")
      }

      // Called when the destructive fallback rebuilds the schema; tamper_events is the only table
      // to drop.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tamper_events`")
      }

      // Nothing extra happens on first creation, such as seeding rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that writes to tamper_events reach observers through the
        // invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration; this schema declares no
        // full-text tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description from the entity and compares it with the one read
      // from the file; a mismatch returns false together with both descriptions for the error
      // message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTamperEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null, primary key position and default value; only id
        // has position 1, the others 0 because they are not in the key.
        _columnsTamperEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTamperEvents.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTamperEvents.put("issue", TableInfo.Column("issue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTamperEvents.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTamperEvents.put("detectedAt", TableInfo.Column("detectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTamperEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTamperEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index is not unique, so several events may share an owner and detection time, and
        // both columns sort ascending.
        _indicesTamperEvents.add(TableInfo.Index("index_tamper_events_ownerId_detectedAt", false, listOf("ownerId", "detectedAt"), listOf("ASC", "ASC")))
        val _infoTamperEvents: TableInfo = TableInfo("tamper_events", _columnsTamperEvents, _foreignKeysTamperEvents, _indicesTamperEvents)
        val _existingTamperEvents: TableInfo = TableInfo.Companion.read(connection, "tamper_events")
        // Equality covers columns, foreign keys and indices, so a missing index alone fails
        // validation.
        if (!_infoTamperEvents.equals(_existingTamperEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tamper_events(com.melrelia.messagingapp.tamper.TamperEvent).
              | Expected:
              |""".trimMargin() + _infoTamperEvents + """
              |
              | Found:
              |""".trimMargin() + _existingTamperEvents)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No full-text shadow tables or views exist, so the tracker watches tamper_events alone.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tamper_events")
  }

  public override fun clearAllTables() {
    // Deletes every row of tamper_events; the false argument tells Room that no foreign keys need
    // to be turned off first.
    super.performClear(false, "tamper_events")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's converter list is empty, matching TamperEventDao_Impl.getRequiredConverters.
    _typeConvertersMap.put(TamperEventDao::class, TamperEventDao_Impl.Companion.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, leaving version changes to the destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared instance from the lazy field on every call.
   */
  public override fun events(): TamperEventDao = _tamperEventDao.value
}
