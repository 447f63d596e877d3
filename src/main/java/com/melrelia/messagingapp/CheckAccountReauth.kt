/*
 * Tears down a signed-in session when reauthentication is required but the stored session has
 * vanished, stopping live services and returning to sign-in.
 */
package com.melrelia.messagingapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.session.AuthState
import com.melrelia.messagingapp.sos.SosAudioPlayback
import com.melrelia.messagingapp.utils.SessionManager

fun checkAccountReauth(
    activity: MainActivity,
    authState: State<AuthState>,
    authToken: MutableState<String?>,
    currentUserId: MutableState<String?>,
    navController: NavHostController,
) {
    // Acts only if all three hold: reauth required, a token still in memory, and no stored user
    // id; otherwise nothing changes.
    if (authState.value != AuthState.REAUTH_REQUIRED ||
        authToken.value == null ||
        SessionManager.getUserId(activity) != null
    ) return
    // The stored session is gone: drop the in-memory credentials and send the user back to sign-in.
    authToken.value = null
    currentUserId.value = null
    SocketManager.disconnect()
    SosAudioPlayback.stop()
    activity.stopLocationService()
    // popUpTo(0) pops the existing back stack. A navigation failure is swallowed after teardown
    // has already finished.
    runCatching { navController.navigate("auth") { popUpTo(0) } }
}
