package com.melrelia.messagingapp.vpn

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide web-filter state shared by the controller, the VPN service, the
 * monitor and the block screen.
 */
object WebFilterRuntime {

    /**
     * The tunnel as last seen by the service. [generation] grows on every
     * establish; [revokedAt] is the time the system revoked it, 0 when not revoked.
     */
    data class Tunnel(
        val running: Boolean = false,
        val generation: Long = 0L,
        val revokedAt: Long = 0L,
    )

    /** The policy every query is decided by; replaced whole, never mutated. */
    @Volatile
    var policy: WebFilterPolicy = WebFilterPolicy(WebRules())
        private set

    private val _policyChanges = MutableStateFlow(0L)

    /** Counts policy installs, so observers recompute on any change. */
    val policyChanges: StateFlow<Long> = _policyChanges.asStateFlow()

    /** Bumped whenever the enforcement owner changes. */
    val sessionEpoch = AtomicLong(0L)

    /** Bumped whenever the underlying network changes. */
    val networkEpoch = AtomicLong(0L)

    private val _tunnel = MutableStateFlow(Tunnel())
    val tunnel: StateFlow<Tunnel> = _tunnel.asStateFlow()

    /** Per-process secret for the self-check probe answers. */
    val selfCheckSecret: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    internal fun install(next: WebFilterPolicy) {
        policy = next
        _policyChanges.update { it + 1 }
    }

    internal fun tunnelUp() {
        _tunnel.update { Tunnel(running = true, generation = it.generation + 1, revokedAt = 0L) }
    }

    internal fun tunnelDown(revokedAt: Long = 0L) {
        _tunnel.update { it.copy(running = false, revokedAt = maxOf(it.revokedAt, revokedAt)) }
    }
}
