/*
 * Copies the PIN from state into a char array and returns GuardianRecovery.unlock's result,
 * zeroing that array in finally even when unlock throws.
 */
package com.melrelia.messagingapp.recovery

import androidx.compose.runtime.MutableState

// Zero the PIN array once the blocking core call returns.
internal suspend fun unlockAttempt(
    activity: GuardianRecoveryActivity,
    owner: String,
    pinState: MutableState<String>,
    minutesState: MutableState<Int>,
): String? {
    val pinChars = pinState.value.toCharArray()
    return try {
        GuardianRecovery.unlock(
            activity,
            owner,
            pinChars,
            minutesState.value,
        )
    } finally {
        pinChars.fill('\u0000')
    }
}
