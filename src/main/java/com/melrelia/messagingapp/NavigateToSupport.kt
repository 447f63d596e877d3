/*
 * Routes to the support screen when a support request is pending and a user is signed in.
 */
package com.melrelia.messagingapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.melrelia.messagingapp.support.SupportNavigation

fun navigateToSupport(
    navController: NavHostController,
    supportRequest: State<SupportNavigation.Request?>,
    authToken: MutableState<String?>,
    currentUserId: MutableState<String?>,
) {
    if (supportRequest.value == null ||
        authToken.value.isNullOrBlank() ||
        currentUserId.value.isNullOrBlank()
    ) return
    // launchSingleTop avoids stacking a second support screen if it is already on top when this
    // runs again.
    navController.navigate("support") { launchSingleTop = true }
}
