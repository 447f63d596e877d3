/*
 * Runs a walk countdown that sends an emergency SOS when it reaches zero, and publishes remaining
 * seconds, dispatch state and error text as StateFlows. startWalkTimer resets state and launches
 * one coroutine that decrements per waitForSecond; stopWalkTimer cancels it and nulls the count.
 * triggerEmergencySos stops the timer and sends once until clearSosConfirmation.
 */
package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.api.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The scope, one-second wait and SOS send can be replaced, for example with a test scope and
 * fakes.
 */
class SafetyHubViewModel(
    private val scopeOverride: CoroutineScope? = null,
    private val waitForSecond: suspend () -> Unit = { delay(1_000) },
    private val emitEmergency: () -> Unit = { SocketManager.sendSosAlert() }
) : ViewModel() {
    private val _remainingSeconds = MutableStateFlow<Long?>(null)
    val remainingSeconds: StateFlow<Long?> = _remainingSeconds.asStateFlow()

    private val _sosDispatched = MutableStateFlow(false)
    val sosDispatched: StateFlow<Boolean> = _sosDispatched.asStateFlow()

    private val _sosError = MutableStateFlow<String?>(null)
    val sosError: StateFlow<String?> = _sosError.asStateFlow()

    private val scope: CoroutineScope get() = scopeOverride ?: viewModelScope
    private var timerJob: Job? = null

    fun startWalkTimer(minutes: Int) {
        require(minutes > 0) { "Walk duration must be positive" }
        stopWalkTimer()
        _sosDispatched.value = false
        _sosError.value = null
        // Int times Long gives Long, so 5 minutes becomes 300 seconds.
        _remainingSeconds.value = minutes * 60L

        timerJob = scope.launch {
            if ((_remainingSeconds.value ?: 0L) <= 0L) {
                return@launch
            }

            // The wait comes before the first decrement, so 300 stays visible for a full second.
            waitForSecond()
            while (true) {
                // A null count means stopWalkTimer ran, so the loop ends.
                val remaining = _remainingSeconds.value ?: break
                _remainingSeconds.value = remaining - 1

                // triggerEmergencySos calls stopWalkTimer, which cancels this job and nulls the
                // count; break then ends the loop.
                if (_remainingSeconds.value == 0L) {
                    triggerEmergencySos()
                    break
                }

                if ((_remainingSeconds.value ?: 0L) <= 0L) {
                    break
                }

                waitForSecond()
            }
        }
    }

    fun stopWalkTimer() {
        timerJob?.cancel()
        timerJob = null
        _remainingSeconds.value = null
    }

    fun triggerEmergencySos() {
        // Repeat calls do nothing until the flag is cleared.
        if (_sosDispatched.value) return
        stopWalkTimer()
        _sosError.value = null

        try {
            emitEmergency()
            _sosDispatched.value = true
        } catch (_: Exception) {
            _sosError.value = "SOS could not be sent. Check your connection and try again."
        }
    }

    fun clearSosConfirmation() {
        _sosDispatched.value = false
    }
}
