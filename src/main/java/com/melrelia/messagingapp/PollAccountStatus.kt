/*
 * Repeatedly checks the account status while the scope is active. Each check runs on the IO
 * dispatcher with the current session. The verifier derives the next wait from the result and the
 * previous interval.
 */
package com.melrelia.messagingapp

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.utils.AccountStatusVerifier
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.pollAccountStatus(
    authToken: MutableState<String?>,
    currentUserId: MutableState<String?>,
    apiService: AuthApiService?,
    activity: MainActivity,
) {
    // Token and user id are read once here, so a later sign-out does not stop the loop.
    if (authToken.value.isNullOrBlank() || currentUserId.value.isNullOrBlank()) return
    // Starting at zero makes the first check run immediately.
    var intervalMs = 0L
    // Re-check the account status for as long as the scope lives, letting the verifier pick the next interval.
    while (isActive) {
        // The delay is cancellable, so cancelling the scope ends the loop even mid-wait.
        delay(intervalMs)
        val signal = withContext(Dispatchers.IO) {
            AccountStatusVerifier.check(apiService!!, SessionManager.getSession(activity))
        }
        intervalMs = AccountStatusVerifier.nextDelayMs(signal, intervalMs)
    }
}
