/*
 * A Room-backed queue of location fixes waiting to be uploaded, stored in pending_locations.
 * insert adds a fix and returns the row id it received. pending reads the oldest fixes first, up
 * to a limit. deleteUploaded removes the ids that were sent, and clear empties the queue. Together
 * they support a drain cycle: read a batch, upload it, then delete exactly the ids that were read.
 */
package com.melrelia.messagingapp.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class LocationQueueDao_Impl(
  __db: RoomDatabase,
) : LocationQueueDao {
  /**
   * The database that every statement in this class runs against.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingLocation: EntityInsertAdapter<PendingLocation>
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a fix that carries a nonzero id already in the table overwrites that
    // row.
    this.__insertAdapterOfPendingLocation = object : EntityInsertAdapter<PendingLocation>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_locations` (`id`,`latitude`,`longitude`,`timestamp`,`battery`) VALUES (nullif(?, 0),?,?,?,?)"

      // Positions 1 to 5 follow the column list; a null battery is bound as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: PendingLocation) {
        statement.bindLong(1, entity.id)
        statement.bindDouble(2, entity.latitude)
        statement.bindDouble(3, entity.longitude)
        statement.bindLong(4, entity.timestamp)
        val _tmpBattery: Int? = entity.battery
        if (_tmpBattery == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpBattery.toLong())
        }
      }
    }
  }

  /**
   * insertAndReturnId returns the new row's id, which is the freshly assigned id when the fix was
   * passed with id 0.
   */
  public override suspend fun insert(location: PendingLocation): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingLocation.insertAndReturnId(_connection, location)
    _result
  }

  public override suspend fun pending(limit: Int): List<PendingLocation> {
    // Oldest fixes come first, by timestamp; a negative limit returns every row, because SQLite
    // treats a negative LIMIT as no limit.
    val _sql: String = "SELECT * FROM pending_locations ORDER BY timestamp ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is the query's only parameter, at index 1.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfBattery: Int = getColumnIndexOrThrow(_stmt, "battery")
        val _result: MutableList<PendingLocation> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingLocation
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpBattery: Int?
          // A NULL column stays null instead of reading as 0.
          if (_stmt.isNull(_columnIndexOfBattery)) {
            _tmpBattery = null
          } else {
            _tmpBattery = _stmt.getLong(_columnIndexOfBattery).toInt()
          }
          _item = PendingLocation(
            id = _tmpId,
            latitude = _tmpLatitude,
            longitude = _tmpLongitude,
            timestamp = _tmpTimestamp,
            battery = _tmpBattery,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUploaded(ids: List<Long>) {
    // The SQL is built on each call with one placeholder per id, so three ids give "IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM pending_locations WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order, starting at parameter 1, so their positions match the
        // placeholders.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every queued fix, whether it was uploaded or not.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM pending_locations"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
