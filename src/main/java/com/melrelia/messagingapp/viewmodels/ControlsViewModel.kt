package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.api.AppCategoryDto
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.api.AppRuleUpdateDto
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.DeviceCommandStatusDto
import com.melrelia.messagingapp.api.DeviceRestrictionsDto
import com.melrelia.messagingapp.api.UsageReportResponse
import com.melrelia.messagingapp.utils.commandIsSettled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parental controls for the selected child: app inventory, allow/block and
 * per-app limits, app categories, device restrictions, today's usage report,
 * the daily digest and the latest device-command status.
 *
 * Every loader bumps a per-section generation counter and captures the
 * requested child id, so a late response for a previously selected child
 * never populates or clears the current child's state.
 *
 * The token is normalized to a single `Bearer ` prefix. An optional
 * [scopeOverride] replaces the ViewModel scope.
 */
class ControlsViewModel(
    private val api: AuthApiService,
    token: String,
    private val scopeOverride: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Exactly one leading "Bearer " is stripped before re-adding it. "Bearer abc" and "abc" both
     * become "Bearer abc".
     */
    private val authorization: String = "Bearer ${token.removePrefix("Bearer ").trim()}"
    /**
     * Evaluated on every access. Jobs launched in an override scope are not cancelled when the
     * ViewModel is cleared.
     */
    private val scope: CoroutineScope get() = scopeOverride ?: viewModelScope

    private val _apps = MutableStateFlow<List<AppRuleDto>>(emptyList())
    val apps: StateFlow<List<AppRuleDto>> = _apps.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _updatingPackages = MutableStateFlow<Set<String>>(emptySet())
    val updatingPackages: StateFlow<Set<String>> = _updatingPackages.asStateFlow()

    private val _activeChildId = MutableStateFlow<String?>(null)
    val activeChildId: StateFlow<String?> = _activeChildId.asStateFlow()

    private val _deviceRestrictions = MutableStateFlow<DeviceRestrictionsDto?>(null)
    val deviceRestrictions: StateFlow<DeviceRestrictionsDto?> = _deviceRestrictions.asStateFlow()

    private val _restrictionsChildId = MutableStateFlow<String?>(null)
    val restrictionsChildId: StateFlow<String?> = _restrictionsChildId.asStateFlow()

    private val _restrictionsLoading = MutableStateFlow(false)
    val restrictionsLoading: StateFlow<Boolean> = _restrictionsLoading.asStateFlow()

    private val _savingRestrictions = MutableStateFlow(false)
    val savingRestrictions: StateFlow<Boolean> = _savingRestrictions.asStateFlow()

    private val _restrictionsError = MutableStateFlow<String?>(null)
    val restrictionsError: StateFlow<String?> = _restrictionsError.asStateFlow()

    // Today's usage report for the SELECTED child, the child id it was
    // fetched for, and its own loading/error (a failed report must not
    // disturb the app inventory or restrictions surfaces).
    private val _screenTime = MutableStateFlow<Pair<String, UsageReportResponse>?>(null)
    val screenTime: StateFlow<Pair<String, UsageReportResponse>?> = _screenTime.asStateFlow()

    private val _screenTimeLoading = MutableStateFlow(false)
    val screenTimeLoading: StateFlow<Boolean> = _screenTimeLoading.asStateFlow()

    private val _screenTimeError = MutableStateFlow<String?>(null)
    val screenTimeError: StateFlow<String?> = _screenTimeError.asStateFlow()

    // Latest device-command status, keyed by the child id it was fetched for.
    private val _commandStatus = MutableStateFlow<Pair<String, DeviceCommandStatusDto>?>(null)
    val commandStatus: StateFlow<Pair<String, DeviceCommandStatusDto>?> = _commandStatus.asStateFlow()

    // The daily digest for a child, with its own loading/error state.
    private val _dailyDigest = MutableStateFlow(DailyDigestState())
    val dailyDigest: StateFlow<DailyDigestState> = _dailyDigest.asStateFlow()

    private var digestJob: Job? = null
    private var digestGeneration = 0

    /** Requests the latest device-command status for the child, keeping the
     *  last known value on error. With [followUntilSettled] the status is
     *  re-checked every 3 seconds until the latest command has settled, for
     *  at most 40 checks. */
    fun fetchCommandStatus(childId: String, followUntilSettled: Boolean = false) {
        commandJob?.cancel()
        // The status is cleared only when it belongs to another child, so re-checking the same
        // child keeps the last known value.
        if (_commandStatus.value?.first != childId) _commandStatus.value = null
        if (childId.isBlank()) return
        commandJob = scope.launch {
            var attempts = 0
            while (true) {
                try {
                    val response = api.getDeviceCommandStatus(authorization, childId)
                    val status = response.body()
                    // Requires both a 2xx code and a parsed body. Otherwise the stored status is
                    // left as it was.
                    if (status != null && response.isSuccessful) {
                        _commandStatus.value = childId to status
                    }
                } catch (e: CancellationException) {
                    // kotlinx CancellationException is this JVM type. Rethrowing it lets a newer
                    // call's cancel() end the loop instead of the Exception branch swallowing it.
                    throw e
                } catch (_: Exception) {
                    // Keep the last known status on a transient failure.
                }
                if (!followUntilSettled) return@launch
                val latest = _commandStatus.value?.second?.latest
                // ++attempts counts completed checks, so at most 40 requests with 39 waits of 3000
                // ms between them, about 117 s plus request time. The settled test reads the
                // stored status, so after a failed request it re-tests the last known value.
                if (commandIsSettled(latest) || ++attempts >= 40) return@launch
                delay(3000L)
            }
        }
    }

    private var commandJob: Job? = null

    /** Loads the daily digest for [childId]; a response for an older request
     *  is dropped. */
    fun fetchDailyDigest(childId: String) {
        digestJob?.cancel()
        // The counter is bumped before the blank check. A blank call therefore also invalidates a
        // response that is still in flight.
        val requestGeneration = ++digestGeneration
        // State is reset synchronously so the previous child's digest is never shown. A blank id
        // yields an idle, empty state.
        _dailyDigest.value = DailyDigestState(childId = childId, loading = !childId.isBlank())
        if (childId.isBlank()) return
        digestJob = scope.launch {
            try {
                val response = api.getDailyDigest(authorization, childId)
                // The generation check drops a stale response even if cancelling the older job did
                // not stop it from completing.
                if (digestGeneration != requestGeneration) return@launch
                val digest = response.body()
                _dailyDigest.value = if (response.isSuccessful && digest != null) {
                    DailyDigestState(childId = childId, digest = digest)
                } else {
                    DailyDigestState(childId = childId, error = "Could not load the daily briefing. Please try again.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (digestGeneration == requestGeneration) {
                    _dailyDigest.value = DailyDigestState(
                        childId = childId,
                        error = "Could not load the daily briefing. Check your connection and try again.",
                    )
                }
            }
        }
    }

    // Today's screen-time report.
    private var screenTimeJob: Job? = null
    private var screenTimeGeneration = 0

    /**
     * Fetches today's usage report for [childId]. A report for a previously
     * selected child never populates the current child's state. A 403
     * surfaces as a no-access message.
     */
    fun fetchScreenTime(childId: String) {
        screenTimeJob?.cancel()
        val requestGeneration = ++screenTimeGeneration
        // Drop any report that belongs to a different child immediately.
        if (_screenTime.value?.first != childId) _screenTime.value = null
        _screenTimeError.value = null
        if (childId.isBlank()) {
            _screenTimeLoading.value = false
            return
        }
        _screenTimeLoading.value = true
        screenTimeJob = scope.launch {
            try {
                val response = api.getUsageReport(authorization, childId)
                val report = response.body()
                if (response.isSuccessful && report != null) {
                    _screenTime.value = childId to report
                } else {
                    // A 403 gets its own message. Other failures show the code, for example
                    // "(500)".
                    _screenTimeError.value =
                        if (response.code() == 403) "You don't have access to this device's screen time."
                        else "Could not load screen time (${response.code()})."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _screenTimeError.value = "Could not load screen time. Please try again."
            } finally {
                // A stale job leaves loading to the newer request that set it.
                if (screenTimeGeneration == requestGeneration) _screenTimeLoading.value = false
            }
        }
    }

    /**
     * Loads the app inventory for childId. A response for an older request is dropped, and loading
     * and errors are owned by the newest request only.
     */
    fun fetchAppsForChild(childId: String) {
        // While a per-app toggle for this child is in flight, starting a new
        // generation would leave its package marked as updating forever.
        if (_activeChildId.value == childId && _updatingPackages.value.isNotEmpty()) {
            return
        }
        fetchJob?.cancel()
        // Bumped before the blank check, so a blank selection also invalidates an in-flight load.
        val requestGeneration = ++generation
        // On a child change, the old child's apps, report and categories are cleared. Bumping
        // categoryGeneration drops any in-flight category list for the old child. The updating set
        // is emptied here because the old child's toggles now fail their generation check and
        // never remove their own packages.
        if (_activeChildId.value != childId) {
            _apps.value = emptyList()
            _appsReport.value = null
            _categories.value = emptyList()
            categoryGeneration++
            _updatingPackages.value = emptySet()
        }
        _activeChildId.value = childId
        _error.value = null
        if (childId.isBlank()) { _loading.value = false; return }
        _loading.value = true
        fetchJob = scope.launch {
            try {
                val response = api.getChildApps(authorization, childId)
                if (generation != requestGeneration) return@launch
                val apps = response.body()
                // Only an exact 200 with a body counts. Any other code, including other 2xx,
                // surfaces as an error with that code.
                if (response.code() == 200 && apps != null) {
                    _apps.value = apps
                    // Record when this child's inventory was last loaded.
                    _appsReport.value = childId to System.currentTimeMillis()
                } else {
                    _error.value = "Could not load apps (${response.code()}). Please try again."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == requestGeneration) {
                    _error.value = "Could not load apps. Check your connection and try again."
                }
            } finally {
                // A stale job leaves loading to the newer request that set it.
                if (generation == requestGeneration) _loading.value = false
            }
        }
    }

    // ── Shared-category model ───────────────────────────────────────────────

    private val _categories = MutableStateFlow<List<AppCategoryDto>>(emptyList())
    val categories: StateFlow<List<AppCategoryDto>> = _categories.asStateFlow()

    /** When the app inventory was last loaded, paired with the child id it
     *  belongs to. */
    private val _appsReport = MutableStateFlow<Pair<String, Long>?>(null)
    val appsReport: StateFlow<Pair<String, Long>?> = _appsReport.asStateFlow()

    /** A module-wide operation (category add/edit/delete, group assignment,
     *  daily-app-limit set/clear) is in flight for the selected child. */
    private val _managementBusy = MutableStateFlow(false)
    val managementBusy: StateFlow<Boolean> = _managementBusy.asStateFlow()

    private var categoryGeneration = 0

    /** Re-lists the child's categories. A response for an older request or
     *  for a child that is no longer selected is dropped. */
    fun fetchCategories(childId: String) {
        val requestGeneration = ++categoryGeneration
        if (childId.isBlank()) {
            _categories.value = emptyList()
            return
        }
        scope.launch {
            try {
                val response = api.getAppCategories(authorization, childId)
                // Checks both that no newer list was requested and that this child is still the
                // selected one.
                if (categoryGeneration != requestGeneration || _activeChildId.value != childId) return@launch
                if (response.isSuccessful) {
                    // A successful response without a body means no categories.
                    _categories.value = response.body() ?: emptyList()
                } else {
                    _error.value = "Could not load categories (${response.code()})."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (categoryGeneration == requestGeneration) {
                    _error.value = "Could not load categories."
                }
            }
        }
    }

    private fun jsonBody(json: JSONObject): RequestBody =
        json.toString().toRequestBody("application/json".toMediaType())

    /** Uniform shape for the module-wide mutations: exactly one in flight,
     *  the busy signal cleared and the categories re-fetched on success. */
    private fun managementMutation(child: String, action: suspend () -> Boolean) {
        // The call is silently ignored if the child is not selected, another module-wide mutation
        // is running, or a per-app toggle is in flight.
        if (child != _activeChildId.value || _managementBusy.value ||
            _updatingPackages.value.isNotEmpty()) return
        // Set before launching, so a second call made before the coroutine starts is already
        // rejected.
        _managementBusy.value = true
        _error.value = null
        scope.launch {
            try {
                val success = action()
                if (!success) {
                    _error.value = "Could not save the app category. Please try again."
                } else if (_activeChildId.value == child) {
                    fetchAppsForChild(child)
                    fetchCategories(child)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (_activeChildId.value == child) {
                    _error.value = "Could not save the app category. Please try again."
                }
            } finally {
                // Cleared on every outcome, even after the selection changed.
                _managementBusy.value = false
            }
        }
    }

    fun addCategory(child: String, name: String) = managementMutation(child) {
        api.createAppCategory(authorization, child,
            jsonBody(JSONObject().put("name", name.trim()))).isSuccessful
    }

    /** [blocked] / [name] override the category's current values (rename,
     *  block toggle); null means "unchanged". */
    fun editCategory(child: String, category: AppCategoryDto, blocked: Boolean? = null, name: String? = null) =
        managementMutation(child) {
            // The full category is sent, not just the changed fields.
            val body = JSONObject()
                .put("name", name ?: category.name)
                .put("blocked", blocked ?: category.blocked)
            // Keep the category's current daily limit.
            category.daily_limit_minutes?.let { body.put("daily_limit_minutes", it) }
            api.updateAppCategory(authorization, child, category.id,
                jsonBody(body)).isSuccessful
        }

    fun deleteCategory(child: String, id: String) = managementMutation(child) {
        api.deleteAppCategory(authorization, child, id).isSuccessful
    }

    /** Moves [packages] into [category], or out of any group when null. */
    fun assignCategory(child: String, packages: List<String>, category: String?) =
        managementMutation(child) {
            api.assignAppCategory(authorization, child,
                jsonBody(JSONObject()
                    .put("package_names", JSONArray(packages))
                    .put("category_id", category ?: JSONObject.NULL))).isSuccessful
        }

    /** Sets a per-app daily limit, or clears it when [minutes] is null. */
    fun setDailyAppLimit(child: String, packageName: String, minutes: Int?) =
        managementMutation(child) {
            api.updateAppRule(authorization, child,
                AppRuleUpdateDto(package_name = packageName, daily_limit_minutes = minutes)).isSuccessful
        }

    fun toggleAppBlock(childId: String, packageName: String, currentBlockStatus: Boolean) {
        // Ignore taps for a child that is no longer selected, still loading, or has a module-wide
        // mutation in flight.
        if (childId != _activeChildId.value || _loading.value || _managementBusy.value) return
        // One mutation per rule at a time.
        if (packageName in _updatingPackages.value) return
        // Ignored for a package that is not in the loaded list.
        val app = _apps.value.firstOrNull { it.package_name == packageName } ?: return
        // Ignore a tap whose expected state no longer matches the loaded rule.
        if (app.is_blocked != currentBlockStatus) return

        // The generation is captured without being bumped. The toggle's result is dropped if a
        // fetch for another child started meanwhile.
        val requestGeneration = generation
        // Marked before launching, so a repeated tap for the same package is rejected at once.
        _updatingPackages.value = _updatingPackages.value + packageName
        _error.value = null
        scope.launch {
            try {
                // The current daily limit is resent so that toggling the block does not clear it.
                val response = api.updateAppRule(authorization, childId,
                    AppRuleUpdateDto(packageName, !currentBlockStatus, app.daily_limit_minutes))
                if (generation != requestGeneration) return@launch
                val updated = response.body()
                // The rule must come back with exactly 200 and for the same package before it is
                // applied.
                if (response.code() == 200 && updated != null && updated.package_name == packageName) {
                    applyRuleUpdate(childId, updated)
                } else {
                    _error.value = "Could not save the app rule (${response.code()}). Please try again."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == requestGeneration) {
                    _error.value = "Could not save the app rule. Check your connection and try again."
                }
            } finally {
                // Only the current generation removes the package. A generation change means the
                // selected child changed, and that path has already emptied the set; a same-child
                // refetch is refused while the set is non-empty.
                if (generation == requestGeneration) {
                    _updatingPackages.value = _updatingPackages.value - packageName
                }
            }
        }
    }

    /** Replaces the saved rule in the current list. A response without an
     *  app_name keeps the displayed label. */
    fun applyRuleUpdate(childId: String, saved: AppRuleDto) {
        // Ignored when childId is not the selected child.
        if (childId != _activeChildId.value) return
        _apps.value = _apps.value.map { app ->
            if (app.package_name == saved.package_name) {
                saved.copy(app_name = saved.app_name ?: app.app_name)
            } else app
        }
    }

    private var fetchJob: Job? = null
    private var generation = 0

    private var restrictionsJob: Job? = null
    private var restrictionsGeneration = 0

    /**
     * Fetches the device restrictions for [childId]. Only the restriction
     * state is replaced, never the app inventory. Correlates by generation
     * + child id like [fetchAppsForChild]: a late response from a previously
     * selected child never populates the current child's state.
     */
    fun fetchDeviceRestrictions(childId: String) {
        // Don't reset the same child's state while a save is in flight.
        if (childId == _restrictionsChildId.value && _savingRestrictions.value) return
        restrictionsJob?.cancel()
        val requestGeneration = ++restrictionsGeneration
        // The saving flag is reset here because the old save's finally will fail its generation
        // check and leave it set.
        if (childId != _restrictionsChildId.value) {
            // Genuine selected-child change: discard state owned by the old
            // child instead of briefly showing or saving across a selection.
            _deviceRestrictions.value = null
            _savingRestrictions.value = false
        }
        _restrictionsChildId.value = childId
        _restrictionsError.value = null
        if (childId.isBlank()) { _restrictionsLoading.value = false; return }
        _restrictionsLoading.value = true
        restrictionsJob = scope.launch {
            try {
                val response = api.getDeviceRestrictions(authorization, childId)
                // A response for an older request changes nothing, not even the loading flag.
                if (restrictionsGeneration != requestGeneration) return@launch
                val body = response.body()
                if (response.code() == 200 && body != null) {
                    // No stored rules means the empty policy.
                    _deviceRestrictions.value = body.rules ?: DeviceRestrictionsDto()
                } else {
                    _restrictionsError.value = "Could not load device controls (${response.code()})."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (restrictionsGeneration == requestGeneration) {
                    _restrictionsError.value = "Could not load device controls. Please try again."
                }
            } finally {
                if (restrictionsGeneration == requestGeneration) _restrictionsLoading.value = false
            }
        }
    }

    /**
     * Saves the lock state and daily screen-time limit on top of the loaded
     * restrictions, then follows the resulting device command. Nothing is
     * written for a child other than the loaded one, while loading or saving,
     * or before restrictions have been loaded.
     */
    fun updateDeviceRestrictions(childId: String, locked: Boolean, dailyMinutes: Int?) {
        // The save is refused while restrictions for this child are loading or another save is
        // running.
        if (childId != _restrictionsChildId.value || _restrictionsLoading.value || _savingRestrictions.value) return
        val updatedRestrictions = _deviceRestrictions.value ?: return // no value received ⇒ never write

        // For example, 0 or -5 becomes null and 90 stays 90.
        val normalizedDaily = dailyMinutes?.takeIf { it > 0 }
        // Captured, not bumped. Selecting another child bumps the counter and drops this result. A
        // same-child fetch during the save returns early, so it cannot.
        val requestGeneration = restrictionsGeneration
        val requestBody = updatedRestrictions.copy(
            is_manually_locked = locked,
            // A non-positive limit is sent as null (no limit).
            daily_screen_time_minutes = normalizedDaily,
        )
        _savingRestrictions.value = true
        _restrictionsError.value = null
        scope.launch {
            try {
                val response = api.updateDeviceRestrictions(authorization, childId, requestBody)
                if (restrictionsGeneration != requestGeneration) return@launch
                val body = response.body()
                if (response.code() == 200 && body != null) {
                    // The server's copy replaces the locally built request body.
                    _deviceRestrictions.value = body
                    // Follow the resulting device command until it settles.
                    fetchCommandStatus(childId, followUntilSettled = true)
                } else {
                    _restrictionsError.value = "Could not save device controls (${response.code()})."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (restrictionsGeneration == requestGeneration) {
                    _restrictionsError.value = "Could not save device controls. Please try again."
                }
            } finally {
                // A save dropped by a child change leaves the flag to the state that the change
                // reset.
                if (restrictionsGeneration == requestGeneration) _savingRestrictions.value = false
            }
        }
    }

    /**
     * Builds the ViewModel without a scope override, so work runs in viewModelScope.
     */
    class Factory(
        private val api: AuthApiService,
        private val token: String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class throws IllegalArgumentException.
            require(modelClass.isAssignableFrom(ControlsViewModel::class.java))
            @Suppress("UNCHECKED_CAST")
            return ControlsViewModel(api, token) as T
        }
    }
}
