package com.melrelia.messagingapp.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import com.melrelia.messagingapp.screens.WebsiteBlockedActivity
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Device-local store of recent website block records, scoped to the signed-in
 * account and the current boot.
 */
object BlockedWebsiteStore {
    private const val PREFS = "famsafe_block_details"
    private const val MAX_EVENTS = 5
    private const val THROTTLE_MS = 10 * 60_000L

    /** 30 min, elapsed-based. */
    const val TTL_MS = 30 * 60_000L

    private val gson = Gson()

    /** Monotonic change count: UI observers recompute on any container change. */
    val updates = MutableStateFlow(0L)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * SHA-256 of the session identity as lowercase hex. Records carry this hash rather than the
     * identity itself.
     */
    private fun login(session: SessionManager.Session): String = MessageDigest.getInstance("SHA-256")
        .digest(session.identity.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun boot(c: Context) = Settings.Global.getInt(
        c.contentResolver, Settings.Global.BOOT_COUNT, -1
    )

    private fun live(c: Context, e: BlockedWebsite): Boolean {
        // A boot count of -1 means it is unavailable. elapsedAt only compares within one boot, so
        // a record from any other boot is stale.
        if (e.boot < 0 || e.boot != boot(c)) return false
        val age = SystemClock.elapsedRealtime() - e.elapsedAt
        return age in 0 until TTL_MS
    }

    /** Current boot's records, expired and corrupt state pruned away. */
    private fun read(c: Context): List<BlockedWebsite> = try {
        val all = gson.fromJson(prefs(c).getString("events", "[]"), Array<BlockedWebsite>::class.java).toList()
        val kept = all.filter { live(c, it) }
        // Reading also saves the pruned list, but only when something was dropped.
        if (kept.size != all.size) prefs(c).edit().putString("events", gson.toJson(kept)).commit()
        kept
    } catch (e: Throwable) {
        // Corrupt or null JSON reads as empty. The stored value stays until record() or clear()
        // overwrites it.
        emptyList()
    }

    /**
     * Records one block for a domain verdict. Returns null when nobody matching
     * [owner] is signed in, the domain is invalid or no longer blocked, or the
     * domain is throttled.
     */
    internal fun record(c: Context, owner: String, verdict: Verdict.Block): BlockedWebsite? = synchronized(SessionManager) {
        val session = SessionManager.getSession(c) ?: return null
        if (!session.userId.equals(owner, ignoreCase = true)) return null
        // Without a boot count, the new record would fail live() at once, so it is not stored.
        if (boot(c) < 0) return null
        // Only valid domains are recorded.
        val domain = WebFilterPolicy.validateDomain(verdict.domain).getOrNull() ?: return null
        // Record only when the owner's current policy still blocks this domain.
        val policy = WebFilterRuntime.policy
        if (!policy.owner.equals(owner, ignoreCase = true) ||
            policy.decide(domain, WebFilterController.now(c)) !is Verdict.Block
        ) return null

        val account = login(session)
        val current = read(c).filter { it.owner == session.userId && it.login == account }
        // Coalesce recent retries per domain, then apply the per-account bound.
        val nowElapsed = SystemClock.elapsedRealtime()
        // With THROTTLE_MS at 10 min, a domain already recorded 4 min ago is skipped. Once 5
        // records fall within 10 min, nothing new is stored.
        val recent = current.filter { nowElapsed - it.elapsedAt < THROTTLE_MS }
        if (recent.any { it.domain == domain }) return null
        if (recent.size >= MAX_EVENTS) return null

        val event = BlockedWebsite(
            id = UUID.randomUUID().toString(),
            owner = session.userId,
            login = account,
            domain = domain,
            category = verdict.category,
            reason = verdict.reason,
            detail = verdict.detail,
            observedAt = System.currentTimeMillis(),
            elapsedAt = nowElapsed,
            boot = boot(c)
        )
        // Newest first, capped at MAX_EVENTS. commit() is synchronous; if it fails, no update is
        // announced and null is returned.
        if (!prefs(c).edit().putString("events", gson.toJson((listOf(event) + current).take(MAX_EVENTS))).commit()) return null
        updates.value = updates.value + 1
        return event
    }

    /** The signed-in account's still-live record with the given [id]. */
    fun resolve(c: Context, id: String?): BlockedWebsite? = synchronized(SessionManager) {
        val session = SessionManager.getSession(c) ?: return null
        val account = login(session)
        read(c).firstOrNull { it.id == id && it.owner == session.userId && it.login == account }
    }

    fun latest(c: Context): BlockedWebsite? = synchronized(SessionManager) {
        // read() is newest first, so this returns the newest record that resolve() accepts. The
        // lock is reentrant, so resolve() taking it again does not block.
        read(c).firstNotNullOfOrNull { resolve(c, it.id) }
    }

    /** Milliseconds left before [e] expires, on the same elapsed clock. */
    fun remaining(e: BlockedWebsite): Long =
        (TTL_MS - (SystemClock.elapsedRealtime() - e.elapsedAt)).coerceAtLeast(0)

    fun intent(c: Context, id: String): Intent =
        Intent(c, WebsiteBlockedActivity::class.java)
            .setData(Uri.parse("famsafe://website-block/$id"))
            .putExtra("block_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /** Drops every stored record. */
    fun clear(c: Context) = synchronized(SessionManager) {
        prefs(c).edit().clear().commit()
        updates.value = updates.value + 1
    }
}
