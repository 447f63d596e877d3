package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.extratime.ExtraTimeApi
import com.melrelia.messagingapp.extratime.ExtraTimeSettingsDto
import com.melrelia.messagingapp.extratime.GuardianExtraTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A guardian's view of one child's extra time: requests, active grants and settings.
 */
class ExtraTimeGuardianViewModel(private val token: String) : ViewModel() {

    private val _state = MutableStateFlow(ExtraTimeGuardianState())
    val state: StateFlow<ExtraTimeGuardianState> = _state.asStateFlow()

    private val auth get() = ExtraTimeApi.bearer(token)

    fun load(childId: String) {
        // A new child starts from an empty state, so nothing of the previous child stays visible.
        if (_state.value.childId != childId) _state.value = ExtraTimeGuardianState(childId = childId)
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val next = try {
                val response = GuardianExtraTime.api().forChild(auth, childId)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    _state.value.copy(
                        loading = false, data = body,
                        skew = body.server_time - System.currentTimeMillis(),
                    )
                } else {
                    _state.value.copy(
                        loading = false,
                        error = ExtraTimeApi.errorOf(response)?.error ?: "Extra time couldn't be loaded.",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value.copy(loading = false, error = "No connection. Extra time couldn't be loaded.")
            }
            // A load for another child started meanwhile owns the state now.
            if (_state.value.childId == childId) _state.value = next
        }
    }

    fun saveSettings(settings: ExtraTimeSettingsDto) {
        val childId = _state.value.childId ?: return
        if (SETTINGS in _state.value.busy) return
        _state.value = _state.value.copy(busy = _state.value.busy + SETTINGS, notice = null, error = null)
        viewModelScope.launch {
            try {
                val response = GuardianExtraTime.api().saveSettings(auth, childId, settings)
                val saved = response.body()
                if (_state.value.childId != childId) return@launch
                _state.value = if (response.isSuccessful && saved != null) {
                    _state.value.copy(
                        data = _state.value.data?.copy(settings = saved),
                        notice = "Saved. The phone uses the new settings for its next request.",
                    )
                } else {
                    _state.value.copy(error = ExtraTimeApi.errorOf(response)?.error ?: "Couldn't save (error ${response.code()}).")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "No connection. Nothing was saved.")
            } finally {
                _state.value = _state.value.copy(busy = _state.value.busy - SETTINGS)
            }
        }
    }

    fun revoke(grantId: String) {
        val childId = _state.value.childId ?: return
        if (grantId in _state.value.busy) return
        _state.value = _state.value.copy(busy = _state.value.busy + grantId, notice = null, error = null)
        viewModelScope.launch {
            try {
                val response = GuardianExtraTime.api().revoke(auth, grantId)
                val grant = response.body()
                if (_state.value.childId != childId) return@launch
                _state.value = if (response.isSuccessful && grant != null) {
                    val data = _state.value.data
                    _state.value.copy(
                        data = data?.copy(grants = data.grants.map { if (it.id == grant.id) grant else it }),
                        notice = "Extra time ended. The phone applies it when it's online.",
                    )
                } else {
                    _state.value.copy(error = ExtraTimeApi.errorOf(response)?.error ?: "Couldn't end the extra time.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "No connection. The extra time was not ended.")
            } finally {
                _state.value = _state.value.copy(busy = _state.value.busy - grantId)
            }
        }
    }

    private companion object {
        /** Busy key of a settings save. */
        const val SETTINGS = "settings"
    }
}
