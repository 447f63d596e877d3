package com.melrelia.messagingapp.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.extratime.ActiveGrant
import com.melrelia.messagingapp.extratime.GrantScopes
import com.melrelia.messagingapp.routines.webVerdictFor
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.TrustedClock
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The child-side web filter: syncs the guardian's rules, keeps the policy in
 * [WebFilterRuntime] current and starts or stops the local DNS tunnel to match.
 */
object WebFilterController {
    private const val RULES_PREFS = "famsafe_web_rules"

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Writers of the session identity hold it exclusively when the enforcement
     * owner changes; installing fetched rules holds it shared, so rules fetched
     * for one owner are never installed for the next.
     */
    private val sessionLock = ReentrantReadWriteLock()

    @Volatile private var appContext: Context? = null
    @Volatile private var job: Job? = null

    private fun rulesPrefs(c: Context) =
        c.applicationContext.getSharedPreferences(RULES_PREFS, Context.MODE_PRIVATE)

    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        WebProtectionMonitor.listener = { c, status, changed -> WebHealthReporter.onStatus(c, status, changed) }
        rebuildPolicy(app)
        // Routines and extra-time grants live in the restriction state; the policy follows them.
        scope.launch {
            AppBlockManager.state
                .map { it.grants to it.routines }
                .distinctUntilChanged()
                .collect { rebuildPolicy(app) }
        }
        PendingAcks.poke(app)
        reconcile(app)
    }

    /** Fetches the rules in the background; a trigger during a running fetch is dropped. */
    fun trigger(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            runCatching { refresh(app) }
            runCatching { WebActivityLog.upload(app) }
        }
    }

    suspend fun refresh(context: Context): WebRulesDto? {
        val session = SessionManager.getSession(context) ?: return null
        val epoch = WebFilterRuntime.sessionEpoch.get()
        val dto = try {
            val response = WebFilterApi.factory().rules(WebFilterApi.bearer(session.token), session.userId)
            if (response.isSuccessful) response.body() else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return null
        // Parsed before anything is stored, so a ruleset that cannot be read never replaces the
        // stored one.
        val rules = dto.toRules()
        sessionLock.read {
            // The account may have changed while the request was in flight.
            if (WebFilterRuntime.sessionEpoch.get() != epoch || SessionManager.getSession(context) != session) return null
            rulesPrefs(context).edit()
                .putString("rules", gson.toJson(dto.copy(child_id = dto.child_id ?: session.userId)))
                .commit()
            WebFilterRuntime.install(policyFor(context, rules))
        }
        reconcile(context)
        PendingAcks.begin(context, session.userId, dto)
        return dto
    }

    /** The trusted wall-clock time that grants and routines are judged by. */
    fun now(context: Context): Long = TrustedClock.now(context)

    /** The stored rules of the current enforcement owner, or null when none are stored. */
    fun storedRules(context: Context): WebRulesDto? {
        val owner = SessionManager.enforcementOwner(context) ?: return null
        val dto = runCatching {
            gson.fromJson(rulesPrefs(context).getString("rules", null), WebRulesDto::class.java)
        }.getOrNull() ?: return null
        return dto.takeIf { it.child_id.equals(owner, ignoreCase = true) }
    }

    /** Other installed apps that offer a VPN service. */
    fun installedVpnApps(context: Context): List<String> = runCatching {
        context.packageManager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), 0)
            .map { it.serviceInfo.packageName }
            .filter { it != context.packageName }
            .distinct()
            .sorted()
    }.getOrDefault(emptyList())

    /** Installed browsers; each may resolve names on its own instead of through the tunnel. */
    fun installedBrowserNotes(context: Context): List<String> = runCatching {
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.packageManager.queryIntentActivities(browse, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .filter { it != context.packageName }
            .distinct()
            .sorted()
    }.getOrDefault(emptyList())

    /** The rules, acks and reports of [previous] do not carry over to [next]. */
    fun onSessionChanged(context: Context, previous: String?, next: String?) {
        val app = context.applicationContext
        job?.cancel()
        rulesPrefs(app).edit().remove("rules").commit()
        PendingAcks.clear(app)
        WebHealthReporter.reset(app)
        WebFilterPrefs.clearWanted(app)
        WebFilterRuntime.install(WebFilterPolicy(WebRules(), selfCheckSecret = WebFilterRuntime.selfCheckSecret))
        reconcile(app)
    }

    /**
     * Runs [write], the session identity write. An [exclusive] commit changes
     * the enforcement owner: it starts a new session epoch and the policy then
     * follows the new owner.
     */
    fun commitSession(exclusive: Boolean, write: () -> Unit) {
        if (!exclusive) {
            sessionLock.read { write() }
            return
        }
        sessionLock.write {
            WebFilterRuntime.sessionEpoch.incrementAndGet()
            write()
        }
        WebBlockNotifier.clearAfterSessionChange()
        appContext?.let { rebuildPolicy(it) }
    }

    /** A new owner's rules are fetched once their session is stored. */
    fun afterSessionSaved(context: Context) {
        rebuildPolicy(context.applicationContext)
        trigger(context)
    }

    private fun rebuildPolicy(context: Context) {
        WebFilterRuntime.install(policyFor(context, storedRules(context)?.toRules() ?: WebRules()))
    }

    private fun policyFor(context: Context, rules: WebRules): WebFilterPolicy {
        val owner = SessionManager.enforcementOwner(context)
        val (stateOwner, state) = AppBlockManager.ownedSnapshot()
        val mine = owner != null && owner.equals(stateOwner, ignoreCase = true)
        val grants = if (mine) state.grants.mapNotNull(::exception) else emptyList()
        val routines = if (mine) state.routines else null
        // Routine times are read in the routine set's timezone, else the device's.
        val zone = routines?.timezone?.takeIf { it != "device" }
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        val policy = WebFilterPolicy(
            rules,
            grants,
            { domain, category, now ->
                routines?.webVerdictFor(
                    { WebFilterPolicy.matches(domain, it) },
                    category,
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone),
                )?.routine
            },
            WebFilterRuntime.selfCheckSecret,
        )
        policy.owner = owner
        return policy
    }

    /** A website or web-category grant as a policy exception; other scopes are not for the filter. */
    private fun exception(grant: ActiveGrant): WebException? = when (grant.scope) {
        GrantScopes.WEBSITE -> grant.domain?.let { WebException(domain = it, endsAt = grant.deadline, label = grant.label) }
        GrantScopes.WEB_CATEGORY -> grant.categoryId?.let {
            WebException(category = canonicalCategory(it), endsAt = grant.deadline, label = grant.label)
        }
        else -> null
    }

    /** Starts the tunnel when the current rules are on and consent is given, else stops it. */
    private fun reconcile(context: Context) {
        val owner = SessionManager.enforcementOwner(context)
        if (owner != null && WebFilterRuntime.policy.rules.enabled) {
            WebFilterPrefs.setWanted(context, owner, true)
            val consent = VpnService.prepare(context) == null
            WebFilterPrefs.setConsentKnown(context, consent)
            if (consent && !WebFilterRuntime.tunnel.value.running) {
                runCatching {
                    ContextCompat.startForegroundService(context, Intent(context, LocalDnsVpnService::class.java))
                }
            }
        } else {
            if (owner != null) WebFilterPrefs.setWanted(context, owner, false) else WebFilterPrefs.clearWanted(context)
            LocalDnsVpnService.current?.stop()
        }
        WebProtectionMonitor.requestCheck(context, "rules")
    }
}
