package com.melrelia.messagingapp.vpn

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Counts the domains the filter saw per owner and local day, writes the
 * counts to [WebActivityDatabase] and sends them in sealed batches.
 */
object WebActivityLog {
    /** Distinct domains held in memory per owner and day between flushes. */
    private const val MAX_PENDING_DOMAINS = 200

    /** Sealed batches kept waiting before no new one is sealed. */
    private const val MAX_PENDING_BATCHES = 50

    private const val RETENTION_DAYS = 14L
    private const val MAX_BACKOFF_MS = 6 * 60 * 60_000L

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private data class Key(val owner: String, val day: String, val domain: String)

    private class Count(
        var category: String?,
        var requests: Long = 0,
        var blocked: Long = 0,
        var lastAt: Long = 0,
        var tzOffsetMinutes: Int = 0,
    )

    private val lock = Any()
    private var counts = HashMap<Key, Count>()
    private var perDay = HashMap<Pair<String, String>, Int>()
    private var overflow = HashMap<Pair<String, String>, Long>()

    private val uploadLock = Mutex()

    private fun dao(context: Context) = WebActivityDatabase.get(context).activity()

    /** Counts one lookup of [name] for [owner]; only the registrable domain is kept. */
    fun record(owner: String, name: String, category: String?, blocked: Boolean, now: Long = System.currentTimeMillis()) {
        val at = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        val day = at.toLocalDate().toString()
        val domain = WebFilterPolicy.registrable(name)
        synchronized(lock) {
            val key = Key(owner, day, domain)
            var count = counts[key]
            if (count == null) {
                val dayKey = owner to day
                val held = perDay[dayKey] ?: 0
                if (held >= MAX_PENDING_DOMAINS) {
                    overflow[dayKey] = (overflow[dayKey] ?: 0L) + 1
                    return
                }
                perDay[dayKey] = held + 1
                count = Count(category).also { counts[key] = it }
            }
            count.requests++
            if (blocked) count.blocked++
            count.lastAt = maxOf(count.lastAt, now)
            count.tzOffsetMinutes = at.offset.totalSeconds / 60
            if (category != null) count.category = category
        }
    }

    /** Writes the counts held in memory to the database. */
    suspend fun flush(context: Context) {
        val (taken, extra) = synchronized(lock) {
            val taken = counts
            val extra = overflow
            counts = HashMap()
            overflow = HashMap()
            perDay = HashMap()
            taken to extra
        }
        if (taken.isEmpty() && extra.isEmpty()) return
        val deltas = taken.map { (k, c) ->
            ActivityDelta(k.owner, k.day, k.domain, c.category, c.requests, c.blocked, c.lastAt, c.tzOffsetMinutes)
        }
        dao(context).add(deltas, extra)
    }

    /**
     * Seals the signed-in account's counts into a batch and sends every batch
     * that is due. A batch the server refuses for good is quarantined; any
     * other failure is retried later with a growing delay.
     */
    suspend fun upload(context: Context) = uploadLock.withLock {
        flush(context)
        val session = SessionManager.getSession(context) ?: return@withLock
        val owner = session.userId
        val dao = dao(context)
        val now = System.currentTimeMillis()
        dao.deleteDaysBefore(LocalDate.now().minusDays(RETENTION_DAYS).toString())
        dao.deleteOverflowBefore(LocalDate.now().minusDays(RETENTION_DAYS).toString())
        dao.deleteBatchesBefore(now - RETENTION_DAYS * 24 * 60 * 60_000L)
        if (dao.pendingCount(owner) < MAX_PENDING_BATCHES) dao.seal(owner, UUID.randomUUID().toString(), now)

        val api = WebFilterApi.factory()
        val auth = WebFilterApi.bearer(session.token)
        while (SessionManager.getSession(context) == session) {
            val batch = dao.nextDue(owner, System.currentTimeMillis()) ?: break
            val retryAt = System.currentTimeMillis() +
                minOf(MAX_BACKOFF_MS, 60_000L shl batch.attempts.coerceAtMost(12))
            val response = try {
                api.syncActivity(auth, batch.batchId, owner, batch.payload.toRequestBody(JSON))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                dao.retryLater(batch.batchId, owner, retryAt, e.javaClass.simpleName)
                break
            }
            val code = response.code()
            when {
                response.isSuccessful -> dao.finalise(batch.batchId, owner)
                // An expired session, a timeout or throttling may pass; other 4xx answers will not.
                code in 400..499 && code != 401 && code != 408 && code != 429 ->
                    dao.quarantine(batch.batchId, owner, "http_$code")
                else -> {
                    dao.retryLater(batch.batchId, owner, retryAt, "http_$code")
                    break
                }
            }
        }
    }
}
