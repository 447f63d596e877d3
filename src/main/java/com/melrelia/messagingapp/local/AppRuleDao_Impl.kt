/*
 * Implements AppRuleDao on top of Room, keeping one rule row per app package in app_rules and a
 * single revision number in app_rule_states. Writes go through two insert adapters that use INSERT
 * OR REPLACE, so writing a key that already exists overwrites its row. Reads share readRules,
 * which turns result rows back into AppRuleEntity objects. observe re-runs its query whenever
 * app_rules is invalidated. replace runs the base class's own replace logic inside one
 * transaction, so its combined steps commit or roll back together.
 */
package com.melrelia.messagingapp.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class AppRuleDao_Impl(
  __db: RoomDatabase,
) : AppRuleDao() {
  /**
   * The database that every query and transaction in this class runs against.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfAppRuleEntity: EntityInsertAdapter<AppRuleEntity>

  private val __insertAdapterOfAppRuleStateEntity: EntityInsertAdapter<AppRuleStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppRuleEntity = object : EntityInsertAdapter<AppRuleEntity>() {
      // Because packageName is the table's primary key, inserting a rule for a package that
      // already has one replaces the old row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_rules` (`packageName`,`categoryId`,`categoryBlocked`,`dailyTimeLimitMinutes`,`isBlocked`) VALUES (?,?,?,?,?)"

      // Binding positions 1 to 5 must follow the column order of the query above; booleans are
      // stored as 1 or 0 and nullable fields as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: AppRuleEntity) {
        statement.bindText(1, entity.packageName)
        val _tmpCategoryId: String? = entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpCategoryId)
        }
        // For example, categoryBlocked = true is stored as 1 and false as 0; readRules reverses
        // this mapping.
        val _tmp: Int = if (entity.categoryBlocked) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmpDailyTimeLimitMinutes: Int? = entity.dailyTimeLimitMinutes
        if (_tmpDailyTimeLimitMinutes == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDailyTimeLimitMinutes.toLong())
        }
        val _tmp_1: Int = if (entity.isBlocked) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfAppRuleStateEntity = object : EntityInsertAdapter<AppRuleStateEntity>() {
      // revision() reads only the row with id 1, so a state written under any other id is never
      // read back.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_rule_states` (`id`,`revision`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppRuleStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.revision)
      }
    }
  }

  /**
   * The two flags mean a write (not read-only) run in a transaction, so the whole list commits
   * together or not at all.
   */
  public override suspend fun insert(rules: List<AppRuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppRuleEntity.insert(_connection, rules)
  }

  /**
   * Writes the single state row, replacing any existing row that has the same id.
   */
  public override suspend fun version(state: AppRuleStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppRuleStateEntity.insert(_connection, state)
  }

  /**
   * The returned Boolean comes from the base implementation; this override only wraps that call in
   * a transaction.
   */
  public override suspend fun replace(revision: Long, rules: List<AppRuleEntity>): Boolean = performInTransactionSuspending(__db) {
    super@AppRuleDao_Impl.replace(revision, rules)
  }

  /**
   * The Flow is tied only to app_rules, so changing the revision in app_rule_states does not make
   * it emit again; rows come out sorted by packageName.
   */
  public override fun observe(): Flow<List<AppRuleEntity>> {
    val _sql: String = "SELECT * FROM app_rules ORDER BY packageName"
    return createFlow(__db, false, arrayOf("app_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRules(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This query has no ORDER BY, so unlike observe() the rows arrive in whatever order SQLite
   * returns them.
   */
  public override suspend fun all(): List<AppRuleEntity> {
    val _sql: String = "SELECT * FROM app_rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRules(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when there is no row with id 1; the NULL check is a fallback, because the schema
   * declares revision NOT NULL.
   */
  public override suspend fun revision(): Long? {
    val _sql: String = "SELECT revision FROM app_rule_states WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every rule but leaves the stored revision in app_rule_states as it was.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_rules"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up each column index by name once, throwing if a column is missing, then steps through
   * all rows; a query with no rows gives an empty list.
   */
  private fun readRules(_stmt: SQLiteStatement): List<AppRuleEntity> {
    val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
    val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
    val _columnIndexOfCategoryBlocked: Int = getColumnIndexOrThrow(_stmt, "categoryBlocked")
    val _columnIndexOfDailyTimeLimitMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeLimitMinutes")
    val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
    val _result: MutableList<AppRuleEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: AppRuleEntity
      val _tmpPackageName: String
      _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
      val _tmpCategoryId: String?
      if (_stmt.isNull(_columnIndexOfCategoryId)) {
        _tmpCategoryId = null
      } else {
        _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
      }
      val _tmpCategoryBlocked: Boolean
      val _tmp: Int
      // Any nonzero stored value reads as true, so 1 and 2 both become true and only 0 becomes
      // false.
      _tmp = _stmt.getLong(_columnIndexOfCategoryBlocked).toInt()
      _tmpCategoryBlocked = _tmp != 0
      val _tmpDailyTimeLimitMinutes: Int?
      if (_stmt.isNull(_columnIndexOfDailyTimeLimitMinutes)) {
        _tmpDailyTimeLimitMinutes = null
      } else {
        _tmpDailyTimeLimitMinutes = _stmt.getLong(_columnIndexOfDailyTimeLimitMinutes).toInt()
      }
      val _tmpIsBlocked: Boolean
      val _tmp_1: Int
      _tmp_1 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
      _tmpIsBlocked = _tmp_1 != 0
      _item = AppRuleEntity(_tmpPackageName,_tmpCategoryId,_tmpCategoryBlocked,_tmpDailyTimeLimitMinutes,_tmpIsBlocked)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * This DAO needs no type converters; the database collects this empty list when it builds its
     * converter map.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
