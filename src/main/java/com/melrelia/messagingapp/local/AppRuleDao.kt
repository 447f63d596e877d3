/*
 * Room access to per-package rules plus a single-row revision record. replace runs as one
 * transaction: it rejects a revision older than the stored one, then clears all rules, inserts the
 * new set and records the revision.
 */
package com.melrelia.messagingapp.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class AppRuleDao {
    @Query("SELECT * FROM app_rules ORDER BY packageName")
    abstract fun observe(): Flow<List<AppRuleEntity>>

    @Query("SELECT * FROM app_rules")
    abstract suspend fun all(): List<AppRuleEntity>
    @Query("SELECT revision FROM app_rule_states WHERE id = 1")
    abstract suspend fun revision(): Long?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(rules: List<AppRuleEntity>)
    @Query("DELETE FROM app_rules")
    abstract suspend fun clear()
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun version(state: AppRuleStateEntity)
    @Transaction
    open suspend fun replace(revision: Long, rules: List<AppRuleEntity>): Boolean {
        // With no stored revision the floor is -1, so revision 0 passes; an equal revision is
        // applied again.
        if (revision < (revision() ?: -1L)) return false
        clear(); insert(rules); version(AppRuleStateEntity(revision = revision)); return true
    }
}
