/*
 * Keeps one user's app restrictions in a single StateFlow and mirrors them into a
 * SharedPreferences file named per user. These cover blocked packages, temporary approvals,
 * managed per-app rules, device restrictions, routines, extra-time grants and daily usage.
 * initialize must run first: it loads that file and sets the owner id that every mutator taking a
 * userId checks before changing anything. Mutators build a copied state and hand it to publish,
 * which sets the flow, bumps revision when app rules change and rewrites every persisted field.
 * Daily usage skips publish and is written on its own throttled schedule.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.melrelia.messagingapp.api.DeviceRestrictionsDto
import com.melrelia.messagingapp.extratime.ActiveGrant
import com.melrelia.messagingapp.local.AppRuleEntity
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.routines.RoutineSetDto
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppBlockManager {

    /**
     * The user id is appended to this prefix, giving each user a separate preferences file.
     */
    private const val PREFS_NAME = "famsafe_app_blocks"
    private const val BLOCKED_APPS_KEY = "blocked_packages"
    private const val DAILY_USAGE_KEY = "daily_usage"
    private const val MANAGED_RULES_KEY = "managed_rules"
    private const val MANAGED_LOADED_KEY = "managed_loaded"
    /**
     * Minimum gap in elapsedRealtime between ordinary daily-usage writes; checkpoints ignore it.
     */
    private const val USAGE_PERSIST_INTERVAL_MS = 30_000L

    private val _state = MutableStateFlow(AppRestrictionState())
    val state: StateFlow<AppRestrictionState> = _state.asStateFlow()

    /** Incremented on local rule changes, so a snapshot requested before a change
     *  is not applied after it. `deviceRevision` is the same idea for
     *  device-wide restrictions. */
    @Volatile
    var revision: Long = 0L
        private set

    @Volatile
    var deviceRevision: Long = 0L
        private set

    /**
     * Null while no user is set; publish then changes only the in-memory state.
     */
    private var prefs: SharedPreferences? = null
    private var activeUserId: String? = null
    /**
     * Becomes true once managed rules have arrived for this user, and is persisted, so
     * applyManagedRules can tell a first delivery from a later change.
     */
    private var managedLoaded = false
    /**
     * Zero means no usage write since initialize, which forces the next updateDailyUsage to write.
     */
    private var lastUsagePersist = 0L
    /**
     * The usage date and map last written to disk, compared against to decide whether a checkpoint
     * is needed.
     */
    private var persistedUsageDate: String? = null
    private var persistedUsage: Map<String, Long> = emptyMap()

    @Synchronized
    fun initialize(context: Context, userId: String? = SessionManager.enforcementOwner(context)) {
        // Repeating the same user is a no-op once its prefs are open; with no user and none active
        // it returns without resetting the state.
        if (userId == activeUserId && (prefs != null || userId == null)) return
        activeUserId = userId
        managedLoaded = false
        // With no user, storage is null and every read below falls back to an empty or null value.
        val storage = userId?.let {
            context.applicationContext.getSharedPreferences("${PREFS_NAME}_$it", Context.MODE_PRIVATE)
        }
        prefs = storage
        // toSet takes a copy, because the set returned by getStringSet must not be modified.
        val blocked = prefs?.getStringSet(BLOCKED_APPS_KEY, emptySet())?.toSet().orEmpty()
        // Stored as a JSON object of package to expiry millis; entries already expired are
        // dropped, e.g. expiry 1000 with now 2000, and any parse failure gives an empty map.
        val grants = runCatching {
            val json = JSONObject(prefs?.getString("temporary_whitelist", "{}") ?: "{}")
            json.keys().asSequence()
                .associateWith(json::getLong)
                .filterValues { it > System.currentTimeMillis() }
        }.getOrDefault(emptyMap())
        val deviceRules = runCatching {
            Gson().fromJson(
                prefs?.getString("device_restrictions", null),
                DeviceRestrictionsDto::class.java,
            )
        }.getOrNull()
        val routines = runCatching {
            Gson().fromJson(prefs?.getString("routines", null), RoutineSetDto::class.java)
        }.getOrNull()
        // Grants are kept only from the current boot, and only when the boot count is readable: a
        // grant from boot 5 is dropped at boot 6, and all are dropped when the count is -1.
        val currentBoot = bootCount(context)
        val persistedExtraTime = runCatching {
            Gson().fromJson(
                prefs?.getString("extra_time_grants", null),
                Array<ActiveGrant>::class.java,
            )?.toList()
        }.getOrNull().orEmpty().filter { it.boot == currentBoot && it.boot >= 0 }
        // Rules are keyed by package; blank names are discarded, and for a repeated package the
        // last entry wins.
        val appRules = runCatching {
            Gson().fromJson(prefs?.getString(MANAGED_RULES_KEY, null), Array<AppRuleEntity>::class.java)?.toList()
        }.getOrNull().orEmpty()
            .filter { it.packageName.isNotBlank() }
            .associateBy { it.packageName }
        managedLoaded = prefs?.getBoolean(MANAGED_LOADED_KEY, false) == true
        // A missing key makes the !! throw inside runCatching, so the record becomes null.
        val usageRecord = runCatching {
            JSONObject(prefs?.getString(DAILY_USAGE_KEY, null)!!)
        }.getOrNull()
        val usageDate = usageRecord?.optString("date")?.takeIf { it.isNotBlank() }
        val usage = runCatching {
            val usageJson = usageRecord!!.getJSONObject("usage")
            usageJson.keys().asSequence().associateWith(usageJson::getLong)
        }.getOrDefault(emptyMap())
        // Usage is never kept without a date, so a record whose date is missing or blank loads as
        // empty.
        val safeUsage = if (usageDate == null) emptyMap() else usage
        _state.value = AppRestrictionState(
            blockedPackages = blocked,
            temporaryWhitelist = grants,
            deviceRestrictions = deviceRules,
            appRules = appRules,
            dailyUsageMillis = safeUsage,
            usageDate = usageDate,
            routines = routines,
            grants = persistedExtraTime,
        )
        // Resetting the write time forces the next usage update to write. The persisted copies
        // start from what is on disk.
        lastUsagePersist = 0L
        persistedUsageDate = usageDate
        persistedUsage = safeUsage
        // Both revisions move so that any snapshot requested before this load is rejected.
        revision++
        deviceRevision++
    }

    @Synchronized
    private fun publish(value: AppRestrictionState, appRulesChanged: Boolean = true) {
        _state.value = value
        if (appRulesChanged) revision++
        val editor = prefs?.edit() ?: return
        // Set when any managed rule blocks the app, blocks its category or sets a daily limit.
        val guardianLockCouldBeRestrictive =
            value.appRules.values.any {
                it.isBlocked || it.categoryBlocked || it.dailyTimeLimitMinutes != null
            }
        // Routines are stored without their operationId. apply writes asynchronously.
        editor
            .putStringSet(BLOCKED_APPS_KEY, value.blockedPackages)
            .putString("temporary_whitelist", JSONObject(value.temporaryWhitelist).toString())
            .putString("device_restrictions", Gson().toJson(value.deviceRestrictions))
            .putString("routines", value.routines?.let { Gson().toJson(it.copy(operationId = null)) })
            .putString("extra_time_grants", Gson().toJson(value.grants))
            .putBoolean("managed_restrictive", guardianLockCouldBeRestrictive)
            .putString(MANAGED_RULES_KEY, Gson().toJson(value.appRules.values.toList()))
            .putBoolean(MANAGED_LOADED_KEY, managedLoaded)
            .apply()
    }

    /**
     * True only when the cache is for this user and managed rules have been loaded for it.
     */
    internal fun hasManagedCache(userId: String): Boolean =
        synchronized(this) { activeUserId == userId && managedLoaded }

    fun ownerId(): String? = activeUserId

    @Synchronized
    fun ownedSnapshot(): Pair<String?, AppRestrictionState> = activeUserId to _state.value

    @Synchronized
    fun applyManagedRules(userId: String, rules: Map<String, AppRuleEntity>) {
        if (activeUserId != userId) return
        // Packages whose rule was added, removed or altered lose their temporary approval, e.g.
        // old {a} and new {a changed, b} gives {a, b}. On the first delivery nothing is cleared,
        // so approvals loaded from disk survive.
        val changed = if (managedLoaded) {
            (rules.keys + _state.value.appRules.keys)
                .filter { rules[it] != _state.value.appRules[it] }
                .toSet()
        } else {
            emptySet()
        }
        managedLoaded = true
        val state = _state.value
        // blockedPackages is replaced outright by the packages whose rule is blocked, discarding
        // entries from setBlocked or applySnapshot.
        publish(
            state.copy(
                blockedPackages = rules.values.filter { it.isBlocked }.map { it.packageName }.toSet(),
                temporaryWhitelist = _state.value.temporaryWhitelist - changed,
                appRules = rules,
            )
        )
    }

    fun updateDailyUsage(date: String, usage: Map<String, Long>) {
        val snapshot = synchronized(this) {
            val previous = _state.value
            // Usage for the same date is merged; a new date replaces the map.
            val merged = if (previous.usageDate == date) mergeDailyUsage(previous.dailyUsageMillis, usage) else usage
            _state.value = previous.copy(dailyUsageMillis = merged, usageDate = date)
            val now = SystemClock.elapsedRealtime()
            val limitChanged =
                usageCheckpointNeeded(persistedUsageDate, persistedUsage, date, merged, limitGroups(previous))
            // The write is skipped when no checkpoint is needed, one has already happened and less
            // than 30 s have passed, e.g. last at 100000 and now 120000. The in-memory state is
            // already updated.
            if (!limitChanged && now - lastUsagePersist < USAGE_PERSIST_INTERVAL_MS && lastUsagePersist != 0L) {
                return
            }
            lastUsagePersist = now
            persistedUsageDate = date
            persistedUsage = merged
            val json = JSONObject()
                .put("date", date)
                .put("usage", JSONObject(merged))
            // Without prefs the function returns here, after the memory update. Otherwise the
            // values are carried out of the lock and written below.
            Triple(prefs ?: return, json.toString(), limitChanged)
        }
        val (storage, json, checkpointNow) = snapshot
        // Checkpoints are committed synchronously off the main thread;
        // ordinary updates are written asynchronously.
        val editor = storage.edit().putString(DAILY_USAGE_KEY, json)
        if (checkpointNow && Looper.myLooper() != Looper.getMainLooper()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    private fun limitGroups(state: AppRestrictionState): List<Set<String>> =
        (
            state.appRules.values
                .filter { it.dailyTimeLimitMinutes != null }
                .map { setOf(it.packageName) } +
                state.routineAllowancePackages().map { setOf(it) } +
                state.routineAllowanceGroups()
        ).distinct()

    @Synchronized
    fun applyRoutines(userId: String, set: RoutineSetDto): Boolean {
        if (activeUserId != userId) return false
        // Routine sets older than the current one are rejected.
        val current = _state.value.routines
        if (current != null && set.version < current.version) return false
        // An equal version with different content is accepted and replaces the current set;
        // identical content, ignoring operationId, returns true without a write.
        if (current == set.copy(operationId = null)) return true
        publish(_state.value.copy(routines = set.copy(operationId = null)), appRulesChanged = false)
        return true
    }

    @Synchronized
    fun installGrants(userId: String, grants: List<ActiveGrant>): Set<String> {
        if (activeUserId != userId) return emptySet()
        // The whole list is replaced. The returned ids come from the given list even when nothing
        // changed, and an empty set is returned for another user.
        if (grants != _state.value.grants) {
            publish(_state.value.copy(grants = grants), appRulesChanged = false)
        }
        return grants.map { it.id }.toSet()
    }

    /** Removes grants that have ended and returns only those actually removed. */
    @Synchronized
    fun pruneEndedGrants(now: Long): List<ActiveGrant> {
        // Grants for which activeAt(now) is false; they are removed by equality.
        val ended = _state.value.grants.filterNot { it.activeAt(now) }
        if (ended.isNotEmpty()) {
            val state = _state.value
            publish(state.copy(grants = state.grants - ended.toSet()), appRulesChanged = false)
        }
        return ended
    }

    /**
     * Gives -1 when the setting cannot be read, which makes initialize drop persisted grants.
     */
    fun bootCount(context: Context): Int = runCatching {
        Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.BOOT_COUNT)
    }.getOrDefault(-1)

    @Synchronized
    fun updateDeviceUsage(date: String, usageMillis: Long?) {
        // Device usage is kept in memory only and skips publish, so it is neither persisted nor
        // counted as a rule change.
        _state.value = _state.value.copy(deviceUsageMillis = usageMillis, deviceUsageDate = date)
    }

    @Synchronized
    fun setBlocked(packageName: String, blocked: Boolean) {
        if (packageName.isBlank()) return
        // publish bumps revision here, so an applySnapshot requested earlier is then ignored.
        publish(_state.value.withRule(packageName, blocked))
    }

    @Synchronized
    fun allowTemporarily(packageName: String, untilMillis: Long) {
        if (packageName.isBlank()) return
        publish(_state.value.withTemporaryApproval(packageName, untilMillis))
    }

    /** Applied only when the revision captured before the request is unchanged. */
    @Synchronized
    fun applySnapshot(userId: String, packages: Set<String>, expectedRevision: Long) {
        // e.g. a caller captures revision 7, setBlocked moves it to 8, and the snapshot is
        // dropped.
        if (activeUserId != userId || revision != expectedRevision) return
        publish(_state.value.copy(blockedPackages = packages))
    }

    @Synchronized
    fun applyDeviceRestrictions(
        userId: String,
        rules: DeviceRestrictionsDto,
        expectedRevision: Long? = null,
    ) {
        // A null expectedRevision skips the check. The increment makes any other request holding
        // the old revision fail.
        if (activeUserId != userId || (expectedRevision != null && deviceRevision != expectedRevision)) return
        deviceRevision++
        publish(_state.value.copy(deviceRestrictions = rules), appRulesChanged = false)
    }

    @Synchronized
    fun pruneExpiredGrants(now: Long = System.currentTimeMillis()) {
        // The comparison is strict, so an approval ending exactly at now is removed.
        val remaining = _state.value.temporaryWhitelist.filterValues { it > now }
        if (remaining != _state.value.temporaryWhitelist) {
            publish(_state.value.copy(temporaryWhitelist = remaining))
        }
    }

    /**
     * Complete state snapshot, returned only when it belongs to [owner].
     */
    @Synchronized
    fun stateFor(owner: String): AppRestrictionState? {
        val snapshot = _state.value
        return snapshot.takeIf { activeUserId == owner }
    }

    @Synchronized
    fun clearSession() {
        // Only memory is reset; the user's preferences file stays on disk for a later initialize.
        persistedUsageDate = null
        persistedUsage = emptyMap()
        prefs = null
        activeUserId = null
        managedLoaded = false
        _state.value = AppRestrictionState()
        revision++
        deviceRevision++
    }

    /**
     * Get list of user-installed and updated system apps.
     */
    @Throws(JSONException::class)
    fun getInstalledApps(context: Context): JSONArray {
        val pm = context.packageManager
        // Each entry carries package_name and the visible label as app_name. System apps that have
        // received an update are kept.
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val appsArray = JSONArray()

        for (appInfo in packages) {
            // Skip system apps that have not been updated
            val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
            if (isSystemApp) continue

            val appObj = JSONObject()
            appObj.put("package_name", appInfo.packageName)
            appObj.put("app_name", pm.getApplicationLabel(appInfo).toString())
            appsArray.put(appObj)
        }

        return appsArray
    }

    /**
     * Save list of blocked package names.
     */
    fun saveBlockedApps(context: Context, blockedPackages: List<String>) {
        // Initializes for the session owner. With no owner, publish changes memory only.
        initialize(context)
        synchronized(this) { publish(_state.value.copy(blockedPackages = blockedPackages.toSet())) }
    }

    /**
     * Check if a specific app is in the blocked list.
     */
    fun isAppBlocked(context: Context, packageName: String): Boolean {
        // Runs on every call; for the same user it returns at once.
        initialize(context)
        // No app counts as blocked while guardian recovery is active.
        if (GuardianRecovery.active(
                context,
                SessionManager.enforcementOwner(context),
            )
        ) return false
        // Essential apps are never reported as blocked.
        if (com.melrelia.messagingapp.utils.EssentialApps.isEssential(
                context,
                packageName,
            )
        ) {
            return false
        }
        val state = _state.value
        // The time comes from TrustedClock rather than the system clock; a non-null blockReason
        // means the app is blocked.
        val now = com.melrelia.messagingapp.utils.TrustedClock.now(context)
        val used = DeviceUsageEligibility.counts(
            context,
            packageName,
        )
        return state.blockReason(
            packageName,
            now,
            used,
        ) != null
    }
}
