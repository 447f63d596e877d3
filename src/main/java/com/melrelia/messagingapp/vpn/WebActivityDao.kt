package com.melrelia.messagingapp.vpn

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.google.gson.Gson

/**
 * Per-day web activity counters and the outbox of sealed upload batches.
 */
@Dao
abstract class WebActivityDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertBatch(batch: WebOutboxBatch)

    /**
     * Adds [deltas] onto the stored counters and [overflowAdds] (keyed by owner
     * and day) onto the overflow counts. A domain new to a day that already
     * holds [MAX_DOMAINS_PER_DAY] rows is counted as overflow instead.
     */
    @Transaction
    open suspend fun add(deltas: List<ActivityDelta>, overflowAdds: Map<Pair<String, String>, Long>) {
        val overflowed = overflowAdds.toMutableMap()
        for (d in deltas) {
            val existing = get(d.owner, d.day, d.domain)
            if (existing == null && domainsOn(d.owner, d.day) >= MAX_DOMAINS_PER_DAY) {
                val key = d.owner to d.day
                overflowed[key] = (overflowed[key] ?: 0L) + d.requests
                continue
            }
            upsert(
                WebActivityRow(
                    owner = d.owner,
                    day = d.day,
                    domain = d.domain,
                    category = d.category ?: existing?.category,
                    requests = capped((existing?.requests ?: 0) + d.requests),
                    blocked = capped((existing?.blocked ?: 0) + d.blocked),
                    lastAt = maxOf(existing?.lastAt ?: 0L, d.lastAt),
                    tzOffsetMinutes = d.tzOffsetMinutes,
                )
            )
        }
        for ((key, count) in overflowed) {
            if (count <= 0L) continue
            val (owner, day) = key
            upsertOverflow(WebActivityOverflow(owner, day, (overflow(owner, day)?.contacts ?: 0L) + count))
        }
    }

    /**
     * Moves every counter of [owner] into one outbox batch with id [batchId]
     * and returns it; null when there is nothing to send.
     */
    @Transaction
    open suspend fun seal(owner: String, batchId: String, now: Long): WebOutboxBatch? {
        val rows = all(owner)
        if (rows.isEmpty()) return null
        val offsets = rows.associate { it.day to it.tzOffsetMinutes }
        val overflows = offsets.keys.mapNotNull { overflow(owner, it) }.filter { it.contacts > 0L }
        val days = rows.map {
            WebActivityDayDto(it.day, it.tzOffsetMinutes, it.domain, it.category, it.requests.toLong(), it.blocked.toLong(), it.lastAt)
        } + overflows.map {
            WebActivityDayDto(it.day, offsets[it.day] ?: 0, null, requests = it.contacts)
        }
        val batch = WebOutboxBatch(
            batchId = batchId,
            owner = owner,
            createdAt = now,
            payload = Gson().toJson(WebActivitySyncDto(days, batchId)),
            items = days.size,
        )
        insertBatch(batch)
        for (row in rows) delete(row.owner, row.day, row.domain)
        for (o in overflows) upsertOverflow(o.copy(contacts = 0L))
        return batch
    }

    @Upsert
    abstract suspend fun upsert(row: WebActivityRow)

    @Upsert
    abstract suspend fun upsertOverflow(row: WebActivityOverflow)

    @Query("SELECT * FROM web_activity WHERE owner = :owner AND day = :day AND domain = :domain")
    abstract suspend fun get(owner: String, day: String, domain: String): WebActivityRow?

    @Query("SELECT COUNT(*) FROM web_activity WHERE owner = :owner AND day = :day")
    abstract suspend fun domainsOn(owner: String, day: String): Int

    @Query("SELECT * FROM web_activity WHERE owner = :owner ORDER BY day, requests DESC")
    abstract suspend fun all(owner: String): List<WebActivityRow>

    @Query("SELECT * FROM web_activity_overflow WHERE owner = :owner AND day = :day")
    abstract suspend fun overflow(owner: String, day: String): WebActivityOverflow?

    @Query("SELECT COALESCE(SUM(contacts), 0) FROM web_activity_overflow WHERE owner = :owner")
    abstract suspend fun overflowTotal(owner: String): Long

    @Query("SELECT COUNT(*) FROM web_outbox WHERE owner = :owner AND state = 'pending'")
    abstract suspend fun pendingCount(owner: String): Int

    @Query("SELECT * FROM web_outbox WHERE owner = :owner AND state = 'pending' AND nextAttemptAt <= :now ORDER BY createdAt LIMIT 1")
    abstract suspend fun nextDue(owner: String, now: Long): WebOutboxBatch?

    @Query("SELECT * FROM web_outbox WHERE owner = :owner ORDER BY createdAt")
    abstract suspend fun batches(owner: String): List<WebOutboxBatch>

    @Query("DELETE FROM web_activity WHERE owner = :owner AND day = :day AND domain = :domain")
    abstract suspend fun delete(owner: String, day: String, domain: String)

    @Query("DELETE FROM web_outbox WHERE batchId = :id AND owner = :owner")
    abstract suspend fun finalise(id: String, owner: String): Int

    @Query("UPDATE web_outbox SET attempts = attempts + 1, nextAttemptAt = :next, lastError = :error WHERE batchId = :id AND owner = :owner")
    abstract suspend fun retryLater(id: String, owner: String, next: Long, error: String)

    @Query("UPDATE web_outbox SET state = 'quarantined', lastError = :error WHERE batchId = :id AND owner = :owner")
    abstract suspend fun quarantine(id: String, owner: String, error: String)

    @Query("DELETE FROM web_activity WHERE day < :oldest")
    abstract suspend fun deleteDaysBefore(oldest: String)

    @Query("DELETE FROM web_activity_overflow WHERE day < :oldest")
    abstract suspend fun deleteOverflowBefore(oldest: String)

    @Query("DELETE FROM web_outbox WHERE createdAt < :before")
    abstract suspend fun deleteBatchesBefore(before: Long)

    companion object {
        /** Distinct domains kept per owner and day before contacts are only counted. */
        const val MAX_DOMAINS_PER_DAY = 500

        private fun capped(v: Long): Int = v.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }
}
