package com.melrelia.messagingapp.viewmodels

import org.json.JSONObject

/**
 * Sets (or clears, when [minutes] is null) the per-app daily limit and returns
 * whether the backend accepted it.
 */
internal suspend fun ControlsViewModel.setDailyAppLimit(packageName: String, minutes: Int?, child: String): Boolean {
    // At most one full day (1440 minutes).
    require(minutes == null || minutes in 0..1440)
    val body = JSONObject()
        .put("package_name", packageName)
        .put("daily_time_limit_minutes", minutes ?: JSONObject.NULL)
    return api.editManagedApp(authorization, child, jsonBody(body)).isSuccessful
}
