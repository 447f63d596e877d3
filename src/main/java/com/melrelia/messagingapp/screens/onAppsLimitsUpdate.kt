/*
 * Turns an app-limit event into an AppRuleDto for the target user in ControlsViewModel, and shows
 * a toast when that target is the signed-in user.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.viewmodels.ControlsViewModel
import org.json.JSONObject

fun onAppsLimitsUpdate(
    args: Array<Any?>,
    controlsViewModel: ControlsViewModel,
    currentUserId: String,
    context: Context
) {
    if (args.isNotEmpty()) {
        val data = args[0] as JSONObject
        val packageName = data.optString("package_name")
        // The app counts as blocked for either a JSON true or the string "true".
        val isBlocked = data.optBoolean("is_blocked", false) || data.optString("is_blocked") == "true"
        val targetUser = data.optString("target_user")

        if (packageName.isNotBlank() && targetUser.isNotBlank()) {
            // Apply the rule update to the shared controls state
            val rule = AppRuleDto(
                package_name = packageName,
                is_blocked = isBlocked,
                daily_limit_minutes = if (data.isNull("daily_limit_minutes")) null else data.optInt("daily_limit_minutes")
            )
            controlsViewModel.applyRuleUpdate(targetUser, rule)
        }

        // Show toast ONLY if the update targeted the currently logged-in user
        if (packageName.isNotBlank() && targetUser == currentUserId) {
            val msg = if (isBlocked) {
                "App restricted by guardian"
            } else {
                "App restriction lifted"
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
