package com.melrelia.messagingapp.vpn

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WebActivityDao_Impl(
  __db: RoomDatabase,
) : WebActivityDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfWebOutboxBatch: EntityInsertAdapter<WebOutboxBatch>

  private val __upsertAdapterOfWebActivityRow: EntityUpsertAdapter<WebActivityRow>

  private val __upsertAdapterOfWebActivityOverflow: EntityUpsertAdapter<WebActivityOverflow>
  init {
    this.__db = __db
    this.__insertAdapterOfWebOutboxBatch = object : EntityInsertAdapter<WebOutboxBatch>() {
      // OR ABORT makes a row that breaks a table constraint throw and leave the table unchanged. A
      // batch is never silently replaced. Inserting an existing batch fails instead of overwriting
      // its attempts or state.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `web_outbox` (`batchId`,`owner`,`createdAt`,`payload`,`items`,`attempts`,`nextAttemptAt`,`state`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WebOutboxBatch) {
        statement.bindText(1, entity.batchId)
        statement.bindText(2, entity.owner)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.items.toLong())
        statement.bindLong(6, entity.attempts.toLong())
        statement.bindLong(7, entity.nextAttemptAt)
        statement.bindText(8, entity.state)
        // A missing error is stored as SQL NULL, which nextDue and batches read back as null.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
      }
    }
    this.__upsertAdapterOfWebActivityRow = EntityUpsertAdapter<WebActivityRow>(object :
        EntityInsertAdapter<WebActivityRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `web_activity` (`owner`,`day`,`domain`,`category`,`requests`,`blocked`,`lastAt`,`tzOffsetMinutes`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WebActivityRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.domain)
        // A null category is stored as NULL. The read side turns that back into null.
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCategory)
        }
        statement.bindLong(5, entity.requests.toLong())
        statement.bindLong(6, entity.blocked.toLong())
        statement.bindLong(7, entity.lastAt)
        statement.bindLong(8, entity.tzOffsetMinutes.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<WebActivityRow>() {
      // The update matches on owner, day and domain, and the upsert falls back to it when the
      // insert hits a unique-constraint conflict. Every column is overwritten, so requests and
      // blocked are replaced by the entity's values, not added to them. Any summing has to happen
      // before upsert is called.
      protected override fun createQuery(): String =
          "UPDATE `web_activity` SET `owner` = ?,`day` = ?,`domain` = ?,`category` = ?,`requests` = ?,`blocked` = ?,`lastAt` = ?,`tzOffsetMinutes` = ? WHERE `owner` = ? AND `day` = ? AND `domain` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WebActivityRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.domain)
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCategory)
        }
        statement.bindLong(5, entity.requests.toLong())
        statement.bindLong(6, entity.blocked.toLong())
        statement.bindLong(7, entity.lastAt)
        statement.bindLong(8, entity.tzOffsetMinutes.toLong())
        // Slots 9 to 11 repeat the key for the WHERE clause. They must stay in the same order as
        // owner, day and domain in the SQL above.
        statement.bindText(9, entity.owner)
        statement.bindText(10, entity.day)
        statement.bindText(11, entity.domain)
      }
    })
    this.__upsertAdapterOfWebActivityOverflow =
        EntityUpsertAdapter<WebActivityOverflow>(object :
        EntityInsertAdapter<WebActivityOverflow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `web_activity_overflow` (`owner`,`day`,`contacts`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WebActivityOverflow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.day)
        statement.bindLong(3, entity.contacts)
      }
    }, object : EntityDeleteOrUpdateAdapter<WebActivityOverflow>() {
      // This works like the activity upsert. contacts is replaced, not summed, when a row for the
      // same owner and day already exists.
      protected override fun createQuery(): String =
          "UPDATE `web_activity_overflow` SET `owner` = ?,`day` = ?,`contacts` = ? WHERE `owner` = ? AND `day` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WebActivityOverflow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.day)
        statement.bindLong(3, entity.contacts)
        statement.bindText(4, entity.owner)
        statement.bindText(5, entity.day)
      }
    })
  }

  /**
   * The arguments are read-only false and in-transaction true. Room runs the insert on a writable
   * connection inside a transaction.
   */
  public override suspend fun insertBatch(batch: WebOutboxBatch): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWebOutboxBatch.insert(_connection, batch)
  }

  public override suspend fun add(deltas: List<ActivityDelta>, overflowAdds: Map<Pair<String,
      String>, Long>): Unit = performInTransactionSuspending(__db) {
    super@WebActivityDao_Impl.add(deltas, overflowAdds)
  }

  public override suspend fun seal(
    owner: String,
    batchId: String,
    now: Long,
  ): WebOutboxBatch? = performInTransactionSuspending(__db) {
    super@WebActivityDao_Impl.seal(owner, batchId, now)
  }

  public override suspend fun upsert(row: WebActivityRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfWebActivityRow.upsert(_connection, row)
  }

  public override suspend fun upsertOverflow(row: WebActivityOverflow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfWebActivityOverflow.upsert(_connection, row)
  }

  public override suspend fun get(
    owner: String,
    day: String,
    domain: String,
  ): WebActivityRow? {
    val _sql: String = "SELECT * FROM web_activity WHERE owner = ? AND day = ? AND domain = ?"
    // The arguments are read-only true and in-transaction false, so the query may run on a reader
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, domain)
        // Columns are found by name because the query selects *. A missing column throws instead
        // of shifting the reads.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRequests: Int = getColumnIndexOrThrow(_stmt, "requests")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfTzOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "tzOffsetMinutes")
        val _result: WebActivityRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpDomain: String
          _tmpDomain = _stmt.getText(_columnIndexOfDomain)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpRequests: Int
          // The column is read as 64 bits and narrowed with toInt, which keeps only the low 32
          // bits.
          _tmpRequests = _stmt.getLong(_columnIndexOfRequests).toInt()
          val _tmpBlocked: Int
          _tmpBlocked = _stmt.getLong(_columnIndexOfBlocked).toInt()
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpTzOffsetMinutes: Int
          _tmpTzOffsetMinutes = _stmt.getLong(_columnIndexOfTzOffsetMinutes).toInt()
          _result = WebActivityRow(_tmpOwner,_tmpDay,_tmpDomain,_tmpCategory,_tmpRequests,_tmpBlocked,_tmpLastAt,_tmpTzOffsetMinutes)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun domainsOn(owner: String, day: String): Int {
    // COUNT(*) always yields exactly one row, so the 0 branch below is only a fallback. Each row
    // is one owner, day and domain, so this is the number of distinct domains seen that day.
    val _sql: String = "SELECT COUNT(*) FROM web_activity WHERE owner = ? AND day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(owner: String): List<WebActivityRow> {
    // day is compared as text. Days run in calendar order only when the format sorts that way as
    // text, such as a zero-padded year-first form. Within a day, the busiest domain comes first.
    val _sql: String = "SELECT * FROM web_activity WHERE owner = ? ORDER BY day, requests DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column indexes are looked up once, before the loop, and reused for every row.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRequests: Int = getColumnIndexOrThrow(_stmt, "requests")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfTzOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "tzOffsetMinutes")
        val _result: MutableList<WebActivityRow> = mutableListOf()
        // An owner with no rows gets an empty list, never null.
        while (_stmt.step()) {
          val _item: WebActivityRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpDomain: String
          _tmpDomain = _stmt.getText(_columnIndexOfDomain)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpRequests: Int
          _tmpRequests = _stmt.getLong(_columnIndexOfRequests).toInt()
          val _tmpBlocked: Int
          _tmpBlocked = _stmt.getLong(_columnIndexOfBlocked).toInt()
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpTzOffsetMinutes: Int
          _tmpTzOffsetMinutes = _stmt.getLong(_columnIndexOfTzOffsetMinutes).toInt()
          _item = WebActivityRow(_tmpOwner,_tmpDay,_tmpDomain,_tmpCategory,_tmpRequests,_tmpBlocked,_tmpLastAt,_tmpTzOffsetMinutes)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun overflow(owner: String, day: String): WebActivityOverflow? {
    val _sql: String = "SELECT * FROM web_activity_overflow WHERE owner = ? AND day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfContacts: Int = getColumnIndexOrThrow(_stmt, "contacts")
        val _result: WebActivityOverflow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpContacts: Long
          _tmpContacts = _stmt.getLong(_columnIndexOfContacts)
          _result = WebActivityOverflow(_tmpOwner,_tmpDay,_tmpContacts)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun overflowTotal(owner: String): Long {
    // SUM over no rows gives NULL. COALESCE turns that into 0, so an owner with no overflow rows
    // reads 0, not a null column.
    val _sql: String = "SELECT COALESCE(SUM(contacts), 0) FROM web_activity_overflow WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCount(owner: String): Int {
    // pending is matched as a literal string. Any other state value, such as quarantined, is not
    // counted.
    val _sql: String = "SELECT COUNT(*) FROM web_outbox WHERE owner = ? AND state = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun nextDue(owner: String, now: Long): WebOutboxBatch? {
    val _sql: String =
        "SELECT * FROM web_outbox WHERE owner = ? AND state = 'pending' AND nextAttemptAt <= ? ORDER BY createdAt LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfItems: Int = getColumnIndexOrThrow(_stmt, "items")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: WebOutboxBatch?
        if (_stmt.step()) {
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpItems: Int
          _tmpItems = _stmt.getLong(_columnIndexOfItems).toInt()
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = WebOutboxBatch(_tmpBatchId,_tmpOwner,_tmpCreatedAt,_tmpPayload,_tmpItems,_tmpAttempts,_tmpNextAttemptAt,_tmpState,_tmpLastError)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun batches(owner: String): List<WebOutboxBatch> {
    // This returns every state for the owner, oldest first.
    val _sql: String = "SELECT * FROM web_outbox WHERE owner = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfItems: Int = getColumnIndexOrThrow(_stmt, "items")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<WebOutboxBatch> = mutableListOf()
        while (_stmt.step()) {
          val _item: WebOutboxBatch
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpItems: Int
          _tmpItems = _stmt.getLong(_columnIndexOfItems).toInt()
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item = WebOutboxBatch(_tmpBatchId,_tmpOwner,_tmpCreatedAt,_tmpPayload,_tmpItems,_tmpAttempts,_tmpNextAttemptAt,_tmpState,_tmpLastError)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(
    owner: String,
    day: String,
    domain: String,
  ) {
    val _sql: String = "DELETE FROM web_activity WHERE owner = ? AND day = ? AND domain = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, domain)
        // A key that matches no row makes this a no-op, and nothing reports it.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finalise(id: String, owner: String): Int {
    val _sql: String = "DELETE FROM web_outbox WHERE batchId = ? AND owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
        // This returns the rows removed by the delete. The result is 0 when the batch is already
        // gone or belongs to another owner, and 1 when it was removed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun retryLater(
    id: String,
    owner: String,
    next: Long,
    error: String,
  ) {
    val _sql: String =
        "UPDATE web_outbox SET attempts = attempts + 1, nextAttemptAt = ?, lastError = ? WHERE batchId = ? AND owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, next)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _argIndex = 4
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun quarantine(
    id: String,
    owner: String,
    error: String,
  ) {
    val _sql: String =
        "UPDATE web_outbox SET state = 'quarantined', lastError = ? WHERE batchId = ? AND owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDaysBefore(oldest: String) {
    // This compares text the same way as the ordering in all. It has no owner filter, so it trims
    // every owner's rows older than oldest.
    val _sql: String = "DELETE FROM web_activity WHERE day < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, oldest)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOverflowBefore(oldest: String) {
    // This uses the same text comparison and applies to every owner, like deleteDaysBefore.
    val _sql: String = "DELETE FROM web_activity_overflow WHERE day < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, oldest)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBatchesBefore(before: Long) {
    // Every batch created before the cutoff is removed, for every owner and every state, including
    // batches still pending or quarantined.
    val _sql: String = "DELETE FROM web_outbox WHERE createdAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed. Every field binds as plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
