/*
 * Implements the event queue on Room's connection API, running each query through
 * performSuspending, which suspends the caller and lends it a connection. Inserts use one insert
 * adapter built in init; reads bind the owner, step through the rows and rebuild each event by
 * column name; acknowledge deletes one row. Reading with pending and then acknowledging each id
 * handled drains an owner's events oldest first, 100 at a time.
 */
package com.melrelia.messagingapp.tamper

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class TamperEventDao_Impl(
  __db: RoomDatabase,
) : TamperEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTamperEvent: EntityInsertAdapter<TamperEvent>
  init {
    this.__db = __db
    this.__insertAdapterOfTamperEvent = object : EntityInsertAdapter<TamperEvent>() {
      // OR ABORT makes a row whose id already exists fail the statement and throw.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tamper_events` (`id`,`ownerId`,`issue`,`active`,`detectedAt`) VALUES (?,?,?,?,?)"

      // Positions 1 to 5 must follow the column order in createQuery; a shifted index would store
      // values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TamperEvent) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.issue)
        // SQLite has no boolean type, so active is stored as 1 or 0; pending turns any nonzero
        // value back into true.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.detectedAt)
      }
    }
  }

  /**
   * Not read-only and inside one transaction, so a duplicate id anywhere in the list throws and
   * rolls back the whole batch; an empty list writes nothing.
   */
  public override suspend fun insert(events: List<TamperEvent>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTamperEvent.insert(_connection, events)
  }

  public override suspend fun pending(owner: String): List<TamperEvent> {
    val _sql: String = "SELECT * FROM tamper_events WHERE ownerId = ? ORDER BY detectedAt, id LIMIT 100"
    // Read-only and without a transaction, since it is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // SELECT * leaves the column order to the table, so each column is found by name; a
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfDetectedAt: Int = getColumnIndexOrThrow(_stmt, "detectedAt")
        val _result: MutableList<TamperEvent> = mutableListOf()
        // step returns false after the last row, so an owner with no events gets an empty list;
        // the LIMIT caps the list at 100, e.g. 250 stored events need three rounds of reading and
        // acknowledging.
        while (_stmt.step()) {
          val _item: TamperEvent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpDetectedAt: Long
          _tmpDetectedAt = _stmt.getLong(_columnIndexOfDetectedAt)
          _item = TamperEvent(
            id = _tmpId,
            ownerId = _tmpOwnerId,
            issue = _tmpIssue,
            active = _tmpActive,
            detectedAt = _tmpDetectedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun acknowledge(id: String) {
    val _sql: String = "DELETE FROM tamper_events WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step runs the DELETE; an unknown id matches no row and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every field is a String, Long or Boolean, which map straight to SQLite types, so no type
     * converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
