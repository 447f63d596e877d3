/*
 * Implements LocationQueueDatabase over one table, pending_locations, at schema version 1.
 * createOpenDelegate supplies the steps Room runs on a connection: create or drop the table, hook
 * the connection into change tracking on open, and check the on-disk table against the expected
 * shape. createInvalidationTracker tracks that same table, and clearAllTables empties it. The DAO
 * is built lazily on the first call to locationQueueDao and then reused. No auto-migrations or
 * specs are declared, so those methods return empty collections.
 */
package com.melrelia.messagingapp.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

class LocationQueueDatabase_Impl : LocationQueueDatabase() {
  /**
   * Built on first access with this database as its owner, then shared by every later call.
   */
  private val _locationQueueDao: Lazy<LocationQueueDao> = lazy {
    LocationQueueDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string is the same value stored in room_master_table by createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "8d9b2d10451f78d5357beed56082f0c4", "06af9c86d8a4888e6fd95ec96dda34da") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns mirror PendingLocation: id is filled by AUTOINCREMENT, and battery is the only
        // column that may hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `battery` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single identity row, so running this again
        // overwrites it rather than adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d9b2d10451f78d5357beed56082f0c4')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_locations`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers this connection with the tracker returned by createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Describes the expected table, reads the actual one with read, and fails with both
      // descriptions if columns, nullability, key position, foreign keys or indices differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPendingLocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 makes id the only primary-key column; every other column uses 0.
        _columnsPendingLocations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLocations.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLocations.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLocations.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here to match the nullable battery field.
        _columnsPendingLocations.put("battery", TableInfo.Column("battery", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingLocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingLocations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingLocations: TableInfo = TableInfo("pending_locations", _columnsPendingLocations, _foreignKeysPendingLocations, _indicesPendingLocations)
        val _existingPendingLocations: TableInfo = read(connection, "pending_locations")
        // If an existing file had battery declared NOT NULL, the two infos differ and the message
        // shows the Expected and Found shapes.
        if (!_infoPendingLocations.equals(_existingPendingLocations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_locations(com.melrelia.messagingapp.local.PendingLocation).
              | Expected:
              |""".trimMargin() + _infoPendingLocations + """
              |
              | Found:
              |""".trimMargin() + _existingPendingLocations)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty, so only the base table is watched.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_locations")
  }

  public override fun clearAllTables() {
    // Removes the rows of pending_locations, the only table in this database.
    super.performClear(false, "pending_locations")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list for the DAO comes from its implementation class.
    _typeConvertersMap.put(LocationQueueDao::class, LocationQueueDao_Impl.getRequiredConverters())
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

  public override fun locationQueueDao(): LocationQueueDao = _locationQueueDao.value
}
