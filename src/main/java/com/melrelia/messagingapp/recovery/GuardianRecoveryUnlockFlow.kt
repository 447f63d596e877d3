package com.melrelia.messagingapp.recovery

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the offline PIN unlock on the IO dispatcher; a null result means the PIN verified.
internal suspend fun runGuardianUnlock(
    activity: GuardianRecoveryActivity,
    owner: String,
    pinState: MutableState<String>,
    minutesState: MutableState<Int>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val rejection = withContext(Dispatchers.IO) {
            unlockAttempt(activity, owner, pinState, minutesState)
        }
        // Cleared only when unlock returns, whether accepted or rejected; an exception leaves the
        // PIN field as typed.
        pinState.value = ""
        if (rejection == null) {
            applySuccess(activity)
        } else {
            messageState.value = rejection
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Recovery storage could not be used; point the owner to online guardian access.
        messageState.value =
            "Secure recovery storage unavailable. Use online guardian access."
    } finally {
        // Reset on every path so the owner can try again.
        busyState.value = false
    }
}
