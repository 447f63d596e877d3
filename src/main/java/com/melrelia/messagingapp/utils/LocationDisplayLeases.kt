package com.melrelia.messagingapp.utils

/**
 * Time-limited permission to show a member's location on the map. A location sent with an access
 * TTL or expiry is shown only until that lease runs out; one sent with neither is shown without a
 * lease. Times are read from the given monotonic clock.
 */
class LocationDisplayLeases(private val clock: () -> Long) {
    private val deadlines = mutableMapOf<String, Long>()

    /**
     * Records the lease for a received location and returns whether it may be shown. The TTL wins
     * over the absolute expiry, which is read against the wall clock.
     */
    @Synchronized
    fun receive(id: String, ttlMs: Long?, expiresAt: Long?): Boolean {
        if (ttlMs == null && expiresAt == null) {
            deadlines.remove(id)
            return true
        }
        val remaining = ttlMs ?: (expiresAt!! - System.currentTimeMillis())
        if (remaining <= 0) {
            deadlines.remove(id)
            return false
        }
        deadlines[id] = clock() + remaining
        return true
    }

    /** Ids currently shown under a lease. */
    @Synchronized
    fun protectedIds(): Set<String> = deadlines.keys.toSet()

    /** Milliseconds until the next lease ends, or null when none is held. */
    @Synchronized
    fun nextDelay(): Long? = deadlines.values.minOrNull()?.let { (it - clock()).coerceAtLeast(0L) }

    /** Ids whose lease has ended. */
    @Synchronized
    fun expired(): List<String> {
        val now = clock()
        return deadlines.filterValues { it <= now }.keys.toList()
    }

    @Synchronized
    fun remove(id: String) {
        deadlines.remove(id)
    }

    @Synchronized
    fun clear() {
        deadlines.clear()
    }
}
