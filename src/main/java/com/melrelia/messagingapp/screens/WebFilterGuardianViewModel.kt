/*
 * Holds the guardian-side website-filter screen state for one child at a time in a single
 * StateFlow. load fetches the rules, then health and recent activity, into that state. save sends
 * edited rules tagged with the loaded version, then reloads. A network result is dropped if the
 * state has since switched to another child. save needs an earlier successful load to know the
 * version.
 */
package com.melrelia.messagingapp.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.vpn.WebFilterApi
import com.melrelia.messagingapp.vpn.WebRulesDto
import com.melrelia.messagingapp.vpn.WebRulesUpdateDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WebFilterGuardianViewModel(
    private val token: String,
    private val api: () -> WebFilterApi = WebFilterApi.factory,
) : ViewModel() {

    private val _state = MutableStateFlow(GuardianWebState())
    val state: StateFlow<GuardianWebState> = _state.asStateFlow()

    /**
     * Rebuilt from token on each access; every request passes it as its authorization argument.
     */
    private val auth get() = WebFilterApi.bearer(token)

    fun load(childId: String) {
        // Replaces the whole state, so rules, notice and error from a previous child or load are
        // cleared before the request starts.
        _state.value = GuardianWebState(childId = childId, loading = true)
        viewModelScope.launch {
            try {
                val rules = api().rules(auth, childId)
                if (!rules.isSuccessful) {
                    // The childId check stops a late reply from overwriting the screen after load
                    // was called for a different child; a 403 gets its own message, any other
                    // failure the generic one.
                    if (_state.value.childId == childId) _state.value = GuardianWebState(
                        childId = childId, error = if (rules.code() == 403)
                            "You don't manage this family member's websites." else
                            "Website rules couldn't be loaded.",
                    )
                    return@launch
                }
                // Health and activity are optional: any failure here becomes null or an empty list
                // instead of failing the whole load.
                val health = runCatching { api().health(auth, childId).body() }.getOrNull()
                val activity = runCatching { api().activity(auth, childId, 1).body()?.activity }
                    .getOrNull().orEmpty()
                if (_state.value.childId == childId) {
                    // Notice and error are carried over because save sets them right after calling
                    // load, before this coroutine finishes; rebuilding without them would erase
                    // the save message.
                    _state.value = GuardianWebState(
                        childId = childId, rules = rules.body(),
                        health = health, recent = activity,
                        notice = _state.value.notice, error = _state.value.error,
                    )
                }
            } catch (e: CancellationException) {
                // On the JVM this is the type coroutines use for cancellation, so rethrowing keeps
                // a cancelled viewModelScope job from being reported as a connection error by the
                // catch below.
                throw e
            } catch (_: Exception) {
                if (_state.value.childId == childId) _state.value = GuardianWebState(
                    childId = childId, error = "No connection. Website rules couldn't be loaded.",
                )
            }
        }
    }

    fun save(childId: String, rules: WebRulesDto,
              note: String = "Saved. The phone applies the new rules when it's online.") {
        // Without rules from a successful load there is no version to send, so the save is
        // silently skipped.
        val version = _state.value.rules?.version ?: return
        _state.value = _state.value.copy(saving = true, error = null, notice = null)
        viewModelScope.launch {
            try {
                // base_version carries the loaded version, so the server can refuse the update
                // with 409 if the rules changed in between.
                val response = api().update(
                    auth, childId,
                    WebRulesUpdateDto(
                        base_version = version,
                        enabled = rules.enabled,
                        blocked_categories = rules.blocked_categories,
                        blocked_domains = rules.blocked_domains,
                        allowed_domains = rules.allowed_domains,
                        block_unknown = rules.block_unknown,
                    ),
                )
                if (response.isSuccessful) {
                    // load resets the state synchronously, then the note is placed on that fresh
                    // state and kept when the reload completes.
                    load(childId)
                    _state.value = _state.value.copy(notice = note)
                } else if (response.code() == 409) {
                    // On a conflict the rules are re-fetched and the error is set the same way, so
                    // the newer rules appear alongside the message.
                    load(childId)
                    _state.value = _state.value.copy(
                        error = "These rules were changed somewhere else. The latest rules are shown; please make your change again.")
                } else {
                    // The previously loaded rules and version stay in place, so another save uses
                    // the same base_version.
                    _state.value = _state.value.copy(
                        saving = false, error = "Couldn't save (error ${response.code()}).")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = _state.value.copy(saving = false,
                    error = "No connection. Nothing was saved.")
            }
        }
    }
}
