/*
 * Decides whether a foreground package counts as device usage by rejecting this app, the system UI
 * and framework packages, any package EssentialApps marks essential, and launcher and keyboard
 * packages. The launcher and keyboard set is held in volatile fields and reused for ten minutes
 * after it is built.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager

// Cheap (cached) helpers to decide whether a foreground window counts as device usage.
// The launcher + input-method (keyboard) packages are cached from PackageManager for 10 minutes.
object DeviceUsageEligibility {
    @Volatile private var excluded: Set<String>? = null
    @Volatile private var loadedAt = 0L

    fun counts(context: Context, pkg: String): Boolean {
        if (pkg == context.packageName || pkg == "com.android.systemui" || pkg == "android") return false
        if (EssentialApps.isEssential(context, pkg)) return false
        return pkg !in excluded(context)
    }

    private fun excluded(context: Context): Set<String> {
        val now = System.currentTimeMillis()
        // A set younger than ten minutes is returned as is, and an older or missing one is
        // rebuilt.
        excluded?.let { if (now - loadedAt < 10 * 60_000L) return it }
        val pm = context.packageManager
        val launchers = runCatching {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_ALL,
            ).map { it.activityInfo.packageName }
        }.getOrDefault(emptyList())
        // enabled input methods (keyboards)
        val keyboards = runCatching {
            // If the service is null, the !! throws inside runCatching, so keyboards fall back to
            // an empty list.
            context.getSystemService(InputMethodManager::class.java)!!.enabledInputMethodList
                .map { it.packageName }
        }.getOrDefault(emptyList())
        // The set and its timestamp are stored together, and the timestamp is the time the rebuild
        // started.
        return (launchers + keyboards).toSet().also { excluded = it; loadedAt = now }
    }
}
