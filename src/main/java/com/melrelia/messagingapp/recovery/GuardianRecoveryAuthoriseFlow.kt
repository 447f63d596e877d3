/*
 * Runs guardian credential authorisation on the IO dispatcher and reports through Compose state:
 * success clears the secret fields and calls applySuccess, while any other exception shows one
 * generic message.
 */
package com.melrelia.messagingapp.recovery

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGuardianAuthorise(
    activity: GuardianRecoveryActivity,
    owner: String,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    minutesState: MutableState<Int>,
    enrolState: MutableState<Boolean>,
    newPinState: MutableState<String>,
    confirmState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            authoriseWithMutex(
                activity,
                owner,
                usernameState,
                passwordState,
                minutesState,
                enrolState,
                newPinState,
            )
        }
        passwordState.value = ""
        newPinState.value = ""
        confirmState.value = ""
        applySuccess(activity)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of showing as a failed login;
        // it must precede the Exception catch.
        throw error
    } catch (_: Exception) {
        messageState.value =
            "Guardian access could not be verified. Check credentials and " +
                    "connectivity, or use an enrolled offline PIN."
    } finally {
        // Runs on every exit, including failure, where the password clear above was skipped.
        busyState.value = false
        passwordState.value = ""
    }
}
