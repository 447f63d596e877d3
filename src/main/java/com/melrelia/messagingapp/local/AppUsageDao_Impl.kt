/*
 * Implements AppUsageDao on Room's connection API. It inserts usage rows through a prepared insert
 * adapter, reads unsynced rows and per-package daily totals, and flags rows as synced by id. Reads
 * run on read-only connections without a transaction. Inserts and the synced update run on writer
 * connections inside a transaction. enqueueSnapshot and markUploadedLogs only wrap the parent
 * class's own logic in a transaction, so their steps commit or fail together. Each query prepares
 * its statement, binds arguments by 1-based index and closes the statement in a finally block,
 * even when reading throws.
 */
package com.melrelia.messagingapp.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class AppUsageDao_Impl(
  __db: RoomDatabase,
) : AppUsageDao() {
  /**
   * Database whose connections every query and transaction here runs on.
   */
  private val __db: RoomDatabase

  /**
   * Reused for each insert; binds one AppUsageLog per row into the fixed insert statement.
   */
  private val __insertAdapterOfAppUsageLog: EntityInsertAdapter<AppUsageLog>
  init {
    this.__db = __db
    this.__insertAdapterOfAppUsageLog = object : EntityInsertAdapter<AppUsageLog>() {
      // Column order here must match the bind indices below; OR ABORT makes a repeated id fail
      // with a constraint error instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `app_usage_logs` (`id`,`package_name`,`usage_minutes`,`recorded_at`,`usage_date`,`total_usage_millis`,`is_synced`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppUsageLog) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.packageName)
        statement.bindDouble(3, entity.usageMinutes)
        statement.bindLong(4, entity.recordedAt)
        statement.bindText(5, entity.usageDate)
        statement.bindLong(6, entity.totalUsageMillis)
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as true for
        // any nonzero value.
        val _tmp: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  /**
   * Runs on a writer connection in a transaction, so a failing row such as a duplicate id raises
   * and the batch is not committed as a partial set.
   */
  public override suspend fun insertLogs(logs: List<AppUsageLog>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppUsageLog.insert(_connection, logs)
  }

  public override suspend fun enqueueSnapshot(
    date: String,
    recordedAt: Long,
    totals: Map<String, Long>,
  ): Unit = performInTransactionSuspending(__db) {
    // Runs the parent's implementation; the wrapping transaction makes all its database calls
    // commit together.
    super@AppUsageDao_Impl.enqueueSnapshot(date, recordedAt, totals)
  }

  public override suspend fun markUploadedLogs(ids: List<String>): Unit = performInTransactionSuspending(__db) {
    super@AppUsageDao_Impl.markUploadedLogs(ids)
  }

  public override suspend fun getUnsyncedLogs(): List<AppUsageLog> {
    val _sql: String = "SELECT * FROM app_usage_logs WHERE is_synced = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * does not fix their order; a missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfUsageMinutes: Int = getColumnIndexOrThrow(_stmt, "usage_minutes")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recorded_at")
        val _columnIndexOfUsageDate: Int = getColumnIndexOrThrow(_stmt, "usage_date")
        val _columnIndexOfTotalUsageMillis: Int = getColumnIndexOrThrow(_stmt, "total_usage_millis")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "is_synced")
        val _result: MutableList<AppUsageLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUsageLog
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpUsageMinutes: Double
          _tmpUsageMinutes = _stmt.getDouble(_columnIndexOfUsageMinutes)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpUsageDate: String
          _tmpUsageDate = _stmt.getText(_columnIndexOfUsageDate)
          val _tmpTotalUsageMillis: Long
          _tmpTotalUsageMillis = _stmt.getLong(_columnIndexOfTotalUsageMillis)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          _item = AppUsageLog(_tmpId,_tmpPackageName,_tmpUsageMinutes,_tmpRecordedAt,_tmpUsageDate,_tmpTotalUsageMillis,_tmpIsSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDailyTotals(date: String): List<AppUsageTotal> {
    // Groups one date's rows by package and keeps the largest total, e.g. rows of 1000 and 2500 ms
    // for one package give a single AppUsageTotal of 2500.
    val _sql: String = "SELECT package_name, MAX(total_usage_millis) AS total_usage_millis FROM app_usage_logs WHERE usage_date = ? GROUP BY package_name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // Fixed positions follow the SELECT list: package_name first, then the aliased total.
        val _columnIndexOfPackageName: Int = 0
        val _columnIndexOfTotalUsageMillis: Int = 1
        val _result: MutableList<AppUsageTotal> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUsageTotal
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpTotalUsageMillis: Long
          _tmpTotalUsageMillis = _stmt.getLong(_columnIndexOfTotalUsageMillis)
          _item = AppUsageTotal(_tmpPackageName,_tmpTotalUsageMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list at call time with one placeholder per id, so the SQL text depends on the
   * list size.
   */
  public override suspend fun markLogsSynced(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE app_usage_logs SET is_synced = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    // For three ids this appends ?,?,?; an empty list appends none and nothing is bound.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE, which returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to text, real or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
