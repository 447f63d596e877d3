package com.melrelia.messagingapp.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import java.net.InetAddress
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Observes and derives the protection state and runs the periodic health check.
 *
 * The periodic loop starts on every tunnel-establish transition and stops once the tunnel is
 * no longer running.
 */
object WebProtectionMonitor {

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    const val CHECK_INTERVAL_MS = 5 * 60 * 1000L

    const val DETAIL_LOCKDOWN = "lockdown_blocks_traffic"

    /**
     * Verify on a short schedule after establish so activation lands within seconds, then hand
     * off to the periodic cadence.
     */
    private val STARTUP_CHECKS_MS = listOf(300L, 700L, 1000L, 2000L, 4000L, 8000L, 15000L, 30000L)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pending: Job? = null
    private var periodic: Job? = null

    private val _status = MutableStateFlow(ProtectionStatus())
    val status: StateFlow<ProtectionStatus> = _status

    /** Serializes checks. */
    private val checkMutex = Mutex()

    /** Tunnel-side flags from the last establish; used when no live service instance exists. */
    @Volatile private var alwaysOn = false
    @Volatile private var lockdown = false

    /** Notified after each check; the flag tells whether the state changed. */
    @Volatile var listener: ((Context, ProtectionStatus, Boolean) -> Unit)? = null

    /** Last self-check verdict; null when none was run. */
    @Volatile private var lastSelfCheck: Boolean? = null

    /** Arm the check loop for one tunnel-establish transition. */
    fun onTunnelUp(context: Context, isAlwaysOn: Boolean, isLockdown: Boolean) {
        alwaysOn = isAlwaysOn
        lockdown = isLockdown
        lastSelfCheck = null
        periodic?.cancel()
        val app = context.applicationContext
        // The earlier loop is cancelled first, so at most one periodic loop runs. Without a
        // PROTECTED verdict the fast list waits 61,000 ms in total (300 + 700 + … + 30000) before
        // the 5-minute cadence.
        periodic = scope.launch {
            // Fast schedule first, until a check reports Protected or the list runs out.
            for (delayMs in STARTUP_CHECKS_MS) {
                delay(delayMs)
                // The loop ends on its own once the tunnel reads as not running. Nothing else
                // stops it except cancel.
                if (!WebFilterRuntime.tunnel.value.running) return@launch
                val verdict = check(app)
                if (verdict.state == ProtectionState.PROTECTED) break
            }
            while (isActive) {
                delay(CHECK_INTERVAL_MS)
                if (!WebFilterRuntime.tunnel.value.running) return@launch
                check(app)
            }
        }
    }

    fun onRevoked(context: Context) {
        lastSelfCheck = null
        periodic?.cancel()
        // The periodic loop is cancelled before this, so only the debounced one-off check follows.
        requestCheck(context, "revoked")
    }

    fun requestCheck(context: Context, reason: String) {
        val app = context.applicationContext
        pending?.cancel()
        pending = scope.launch {
            // Calls within 750 ms of each other collapse into one check, run for the newest
            // request.
            delay(750) // a newer request cancels this one during the wait
            check(app)
        }
    }

    private data class Stamp(val tunnel: Long, val session: Long, val network: Long)

    /** Epoch stamp of the tunnel; any change during a check discards its self-check verdict. */
    private fun epochStamp(): Stamp = Stamp(
        WebFilterRuntime.tunnel.value.generation,
        WebFilterRuntime.sessionEpoch.get(),
        WebFilterRuntime.networkEpoch.get()
    )

    suspend fun check(context: Context): ProtectionStatus { checkMutex.withLock {
        // The check is repeated at most three times while the epoch keeps changing under it.
        var attempts = 0
        while (true) {
        val start = epochStamp()
        val tunnel = WebFilterRuntime.tunnel.value
        val cm = context.getSystemService(ConnectivityManager::class.java)!!

        val otherVpn = otherVpnActive(cm, tunnel.running)
        val underlying = hasUnderlyingNetwork(cm)
        val privateDnsMode = privateDnsMode(context)
        // One live-instance read for both flags; the stored flags stand in when there is none.
        val instance = LocalDnsVpnService.current
        // A stopped tunnel reports neither flag, whatever was stored. The live instance wins over
        // the stored flags when it exists.
        val alwaysOnNow = if (tunnel.running) instance?.alwaysOnNow() ?: alwaysOn else false
        val lockdownNow = if (tunnel.running) instance?.lockdownNow() ?: lockdown else false
        // The live self-check is skipped under lockdown and without an underlying network.
        val selfCheckOk = if (tunnel.running && underlying && !lockdownNow) selfCheck() else null
        // The whole pass repeats while the epoch stamp moved under it. Post-increment allows three
        // repeats, so four passes at most; after that the last result is kept.
        if (epochStamp() != start && attempts++ < 3) continue
        // When the stamp still differs after the repeats, the self-check verdict is left out of
        // the facts. The rest of the status is still published.
        val stable = epochStamp() == start
        lastSelfCheck = selfCheckOk

        val facts = ProtectionFacts(
            rulesEnabled = WebFilterRuntime.policy.rules.enabled,
            consentGiven = WebFilterPrefs.consentKnown(context),
            tunnelRunning = tunnel.running,
            revokedAt = maxOf(tunnel.revokedAt, WebFilterPrefs.revokedAt(context)),
            otherVpnActive = otherVpn,
            underlyingNetwork = underlying,
            privateDnsStrict = privateDnsMode == "strict",
            selfCheckPassed = if (stable) selfCheckOk else null,
            lockdown = lockdownNow
        )
        val (state, detail) = ProtectionRules.decide(facts)

        val now = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        val previous = _status.value
        // lastVerifiedAt and verifiedElapsed advance only for a passing self-check taken within
        // one unchanged epoch. Otherwise they carry the previous values forward.
        val verified = selfCheckOk == true && stable
        val next = ProtectionStatus(
            state = state,
            since = if (previous.state == state) previous.since else now,
            checkedAt = now,
            lastVerifiedAt = if (verified) now else previous.lastVerifiedAt,
            alwaysOn = alwaysOnNow,
            lockdown = lockdownNow,
            privateDns = privateDnsMode,
            detail = detail,
            sessionEpoch = start.session,
            tunnelRunning = tunnel.running,
            rulesVersion = WebFilterController.storedRules(context)?.version ?: 0L,
            seq = HealthSequence.next(context),
            checkedElapsed = nowElapsed,
            verifiedElapsed = if (verified) nowElapsed else previous.verifiedElapsed
        )
        _status.value = next
        // The listener runs while checkMutex is still held. Work that waits on another check from
        // inside it never proceeds, because the mutex is not reentrant.
        listener?.invoke(context, next, previous.state != state)
        return next
        }
    } }

    /** Test/reset hook — abandons loops and cached results. */
    fun reset() {
        periodic?.cancel()
        pending?.cancel()
        lastSelfCheck = null
        alwaysOn = false
        lockdown = false
        _status.value = ProtectionStatus()
    }

    /** Whether a VPN network owned by this app's UID is present. */
    fun ownVpnPresent(cm: ConnectivityManager): Boolean {
        val myUid = Process.myUid()
        return cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.ownerUid == myUid
        }
    }

    /**
     * Live DNS proof: resolve a per-check nonce under the probe subdomain and compare the
     * answers against WebFilterPolicy.selfCheckAnswer for that nonce.
     */
    suspend fun selfCheck(): Boolean = withContext(Dispatchers.IO) {
        // 8 random bytes give a 16-character hex label. The expected answer is derived from that
        // label, so an answer cached from an earlier check cannot match.
        val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val expected = WebFilterPolicy.selfCheckAnswer(WebFilterRuntime.selfCheckSecret, nonce)
        // runInterruptible lets the 6-second timeout interrupt the blocking lookup. A timeout or a
        // lookup failure yields null, which fails the check.
        val answers = withTimeoutOrNull(6_000) {
            runInterruptible {
                runCatching { InetAddress.getAllByName("$nonce${WebFilterPolicy.SELF_CHECK_SUFFIX}") }
                    .getOrNull()
            }
        }
        // Passes only when one resolved address carries the expected answer bytes.
        answers?.any { it.address.contentEquals(expected) } == true
    }

    /** Whether a VPN network owned by another UID is present. */
    fun otherVpnActive(cm: ConnectivityManager, ourTunnelRunning: Boolean): Boolean =
        cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.ownerUid != Process.myUid()
        }

    fun hasUnderlyingNetwork(cm: ConnectivityManager): Boolean =
        cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            // VPN transports are excluded so the tunnel itself never counts as the underlying
            // network.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

    /** Guarded read — any failure reads as unknown. */
    fun privateDnsMode(context: Context): String = try {
        when (Settings.Global.getString(context.contentResolver, "private_dns_mode")) {
            // An unset or empty setting reads as "opportunistic". "hostname" maps to "strict", the
            // only value that sets privateDnsStrict.
            null, "", "opportunistic" -> "opportunistic"
            "off" -> "off"
            "hostname" -> "strict"
            else -> "unknown"
        }
    } catch (_: Throwable) {
        "unknown"
    }
}
