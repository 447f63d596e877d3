package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.google.gson.Gson
import java.io.File

/**
 * The one place the app asks "what time is it?".
 *
 * This class is a thin stateful shell around the pure [TrustedTime] rules:
 *  - re-anchors on a detected reboot (boot id changed or uptime decreased);
 *  - replaces the anchor when automatic time is on and the wall clock disagrees;
 *  - builds the anchor from the best source available (network time clock on
 *    API 33+, else the device wall clock);
 *  - folds in relay server time as a correction;
 *  - keeps a persisted floor so a clock re-anchored without a better source
 *    never reports earlier than the last trusted time.
 *
 * Every entry point restores persisted state on first use.
 */
object TrustedClock {

    /**
     * These keys name stored data, so renaming any of them drops the persisted anchor and floor.
     */
    private const val PREFS = "famsafe_trusted_clock"
    private const val KEY_ANCHOR = "anchor_v2"
    private const val KEY_FLOOR = "trusted_floor"

    /** Minimum interval between persisting the floor. */
    private const val FLOOR_SAVE_INTERVAL_MS = 60_000L

    /**
     * Minimum interval between source-of-truth checks on calls that pass a
     * context.
     */
    private const val LENIENT_RESYNC_MS = 5_000L

    /**
     * ClockAnchor's field names make up the stored JSON, so renaming them leaves a saved anchor
     * unreadable after upgrade.
     */
    private val gson = Gson()

    @Volatile
    private var anchor: ClockAnchor? = null

    @Volatile
    private var bootId: String? = null

    @Volatile
    private var lastSaved = 0L

    /**
     * Elapsed-time of the last source-of-truth check (auto-time wall read, network
     * clock, or reboot detection). Between checks the clock flows on the monotonic
     * clock from the current anchor.
     */
    @Volatile
    private var lastSourceCheck = Long.MIN_VALUE

    // Injectable sources so unit tests drive the clock deterministically.
    @Volatile internal var wallSource: () -> Long = { System.currentTimeMillis() }
    @Volatile internal var elapsedSource: () -> Long = { SystemClock.elapsedRealtime() }
    @Volatile internal var networkSource: () -> Long? = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Having no network time fix, or any failure, counts as no network source.
            runCatching { SystemClock.currentNetworkTimeClock().millis() }.getOrNull()
        } else null
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Identifier of the current boot epoch.
     *
     * Uses `Settings.Global.BOOT_COUNT` when available, else the kernel's
     * `/proc/sys/kernel/random/boot_id`, else `unknown`.
     */
    internal fun boot(context: Context): String {
        // Cached for the life of the process, which cannot outlive a reboot.
        val cached = bootId
        if (cached != null) return cached
        val computed = runCatching {
            // A missing setting yields -1, and a failed read also falls back to -1.
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1).let { bootCount ->
            if (bootCount >= 0) {
                "count:$bootCount"
            } else {
                // Fallback for settings providers without a boot count.
                val fromProcFile = runCatching {
                    File("/proc/sys/kernel/random/boot_id").readText().trim()
                }.getOrNull()?.takeIf { it.isNotEmpty() }
                // With "unknown", every boot has the same id, so reboots are caught only when
                // elapsed time falls below the anchor's.
                if (fromProcFile != null) "id:$fromProcFile" else "unknown"
            }
        }
        bootId = computed
        return computed
    }

    private fun autoTime(context: Context): Boolean =
        runCatching {
            // Only 1 means on; a failed read counts as off.
            Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        }.getOrDefault(false)

    /**
     * The current trusted time in UTC epoch milliseconds.
     *
     * @param context pass a non-null context to allow a source-of-truth
     *   check (boot change, automatic time, network) and floor persistence.
     *   A null context only projects the current anchor, falling back to the
     *   wall clock when there is no usable anchor.
     */
    fun now(context: Context? = null): Long {
        // Read for the lock-free path; the locked path reads again once it holds the lock.
        val elapsed = elapsedSource()
        if (context == null) {
            val a = anchor
            if (a != null && elapsed >= a.elapsed) {
                return TrustedTime.at(a, elapsed)
            }
            // No anchor yet, or the monotonic clock moved backward (a reboot we
            // missed): the wall clock is the best we have. onServerTime/a full
            // call re-anchors properly as soon as anyone has a context.
            return wallSource()
        }
        return synchronized(this) {
            // Read under the lock, so it is never earlier than an anchor another caller installed.
            val elapsed = elapsedSource()
            val cached = anchor
            // On first use, the null anchor forces the check; subtracting Long.MIN_VALUE
            // overflows, so that term never triggers it.
            if (cached == null
                || elapsed - lastSourceCheck >= LENIENT_RESYNC_MS
                || elapsed < lastSourceCheck
            ) {
                lastSourceCheck = elapsed
                val sp = prefs(context)
                // The persisted anchor only feeds the first resolve after a
                // process cold-start; once a live anchor exists, adopting the
                // disk copy would silently undo a fresh fix.
                val stored = cached
                    ?: runCatching {
                        // A missing key gives null and corrupt JSON is caught, so both mean no
                        // stored anchor.
                        gson.fromJson(sp.getString(KEY_ANCHOR, null), ClockAnchor::class.java)
                    }.getOrNull()
                // A missing key (-1) or zero means no floor.
                val floor = sp.getLong(KEY_FLOOR, -1L).takeIf { it > 0L }
                val resolved = TrustedTime.resolve(
                    stored = stored,
                    boot = boot(context),
                    wall = wallSource(),
                    elapsed = elapsed,
                    floor = floor,
                    autoTime = autoTime(context),
                    network = networkSource()
                )
                // commit() writes synchronously, so a new anchor is on disk before any time is
                // returned.
                if (resolved != stored) sp.edit().putString(KEY_ANCHOR, gson.toJson(resolved)).commit()
                anchor = resolved
            }
            // Never null here: either it was already set or it was just resolved.
            val resolved = checkNotNull(anchor)
            val t = TrustedTime.at(resolved, elapsed)
            // Persist the floor periodically so a clock re-anchored after a crash
            // still can't report earlier than anything we already trusted.
            if (elapsed - lastSaved > FLOOR_SAVE_INTERVAL_MS || elapsed < lastSaved) {
                lastSaved = elapsed
                val sp = prefs(context)
                // The floor is only raised, never lowered; apply() writes in the background.
                if (t > sp.getLong(KEY_FLOOR, -1L)) sp.edit().putLong(KEY_FLOOR, t).apply()
            }
            t
        }
    }

    /**
     * Fold a relay server time into the anchor.
     *
     * [sentElapsed] / [receivedElapsed] bracket the request so the server's UTC
     * instant is treated as the local-monotonic instant midway between them.
     */
    fun onServerTime(context: Context, serverMillis: Long, sentElapsed: Long, receivedElapsed: Long) {
        synchronized(this) {
            // Re-entering synchronized(this) from now() is allowed because JVM monitors are
            // reentrant.
            now(context) // make sure we have a current anchor to update
            val current = anchor ?: return
            val updated = TrustedTime.fromServer(current, serverMillis, sentElapsed, receivedElapsed)
                ?: return // RTT too high or within the jitter band
            anchor = updated
            prefs(context).edit().putString(KEY_ANCHOR, gson.toJson(updated)).commit()
        }
    }

    /** The source of the current anchor, for status display. */
    fun source(context: Context): String {
        // Refreshes or creates the anchor before it is read.
        now(context)
        return anchor?.source ?: TrustedTime.SOURCE_WALL_AT_BOOT
    }

    /** Test-only state reset. */
    internal fun resetForTests() {
        anchor = null
        bootId = null
        lastSaved = 0L
        lastSourceCheck = Long.MIN_VALUE
    }
}
