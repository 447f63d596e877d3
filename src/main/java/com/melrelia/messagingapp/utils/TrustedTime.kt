package com.melrelia.messagingapp.utils

/**
 * Android-free rules for choosing a clock anchor and projecting it along the
 * monotonic clock, so they are unit-testable in plain JVM.
 */
object TrustedTime {

    /**
     * These strings are stored inside anchors and compared in resolve, so changing them
     * misclassifies saved anchors.
     */
    const val SOURCE_NETWORK = "network_time"
    const val SOURCE_SERVER = "server_time"
    const val SOURCE_AUTO_TIME = "auto_time_wall"
    const val SOURCE_WALL_AT_BOOT = "wall_at_boot"
    const val SOURCE_FLOOR = "previous_trusted_floor"

    /** The trusted UTC epoch millis at [elapsed] local-elapsed-realtime. */
    fun at(a: ClockAnchor, elapsed: Long): Long = a.wall + (elapsed - a.elapsed)

    /**
     * The minimum disagreement between two time readings that counts as a
     * real difference rather than read jitter.
     */
    const val RESYNC_MS = 2_000L

    /**
     * Resolve the anchor to use right now.
     *
     * - network time wins whenever it disagrees with the anchor;
     * - without a usable anchor, the wall clock is taken (raised to the
     *   previous trusted floor when automatic time is off);
     * - with automatic time on, a disagreeing wall clock replaces an anchor
     *   that did not come from network or server time.
     */
    fun resolve(
        stored: ClockAnchor?,
        boot: String,
        wall: Long,
        elapsed: Long,
        floor: Long?,
        autoTime: Boolean,
        network: Long?
    ): ClockAnchor {
        // A prior anchor can only be trusted within the boot epoch it was taken
        // in; after a reboot the monotonic clock restarted, so it is meaningless.
        val current = stored?.takeIf { it.boot == boot && elapsed >= it.elapsed }

        // Prefer network time whenever it meaningfully disagrees with what the
        // anchor says.
        if (network != null && (current == null || Math.abs(at(current, elapsed) - network) > RESYNC_MS)) {
            // Example: the anchor projects 100_000 and the network says 97_500. They differ by
            // 2_500 > 2_000, so the anchor is replaced.
            return ClockAnchor(boot, network, elapsed, SOURCE_NETWORK)
        }
        if (current == null) {
            // With automatic time on, the floor is ignored and the wall clock is taken as is.
            if (autoTime) return ClockAnchor(boot, wall, elapsed, SOURCE_AUTO_TIME)
            // Example: floor 1_000_000 and wall 900_000 give an anchor at 1_000_000.
            floor?.let { if (wall < it) return ClockAnchor(boot, it, elapsed, SOURCE_FLOOR) }
            return ClockAnchor(boot, wall, elapsed, SOURCE_WALL_AT_BOOT)
        }
        // With automatic time on, a wall clock that disagrees with a local
        // (non-network, non-server) anchor replaces it.
        if (autoTime && current.source != SOURCE_NETWORK && current.source != SOURCE_SERVER
            && Math.abs(at(current, elapsed) - wall) > RESYNC_MS) {
            // Network and server anchors are never replaced here, only by a disagreeing network
            // reading above.
            return ClockAnchor(boot, wall, elapsed, SOURCE_AUTO_TIME)
        }
        // The same instance is returned, so the caller's inequality check skips the write.
        return current
    }

    /**
     * Convert a server time into a fresh anchor.
     *
     * The server instant is treated as occurring midway through the request
     * round trip; responses with a bad round trip time are rejected.
     */
    fun fromServer(
        current: ClockAnchor,
        serverMillis: Long,
        sentElapsed: Long,
        receivedElapsed: Long
    ): ClockAnchor? {
        val rtt = receivedElapsed - sentElapsed
        // Rejects a non-positive server time, reversed brackets, or a round trip over 30 s.
        if (serverMillis <= 0L || rtt < 0L || rtt > 30_000L) return null
        // Example: sent 1_000, received 1_400, rtt 400, server 50_000. The estimate at receipt is
        // 50_200.
        val estimated = serverMillis + rtt / 2
        // Ignore corrections that wouldn't meaningfully change the clock. The
        // round-trip term bounds network delay; the fixed term absorbs jitter.
        if (Math.abs(at(current, receivedElapsed) - estimated) <= rtt / 2 + RESYNC_MS) return null
        // With rtt 400 the tolerance is 2_200 ms; only a larger gap gets this far.
        return ClockAnchor(current.boot, estimated, receivedElapsed, SOURCE_SERVER)
    }
}
