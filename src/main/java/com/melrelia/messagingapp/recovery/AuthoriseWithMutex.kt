/*
 * Calls the activity's authorise step while holding RecoverySync.credentialMutex, so it never
 * overlaps other work holding that mutex.
 */
package com.melrelia.messagingapp.recovery

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.withLock

internal suspend fun authoriseWithMutex(
    activity: GuardianRecoveryActivity,
    owner: String,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    minutesState: MutableState<Int>,
    enrolState: MutableState<Boolean>,
    newPinState: MutableState<String>,
) {
    RecoverySync.credentialMutex.withLock {
        // State values are read after the lock is acquired; the new PIN is sent only when
        // enrolment is on, else null.
        activity.authorise(
            owner,
            usernameState.value,
            passwordState.value,
            minutesState.value,
            if (enrolState.value) newPinState.value else null,
        )
    }
}
