/*
 * Reports whether a package is a safety surface: this app, the current default dialer, or a system
 * package that handles dial or emergency intents or appears on a fixed list of dialer, emergency
 * and in-call names. The default dialer is looked up on every call. The system package set is
 * built on first need and then kept for the life of the object, and synchronization makes callers
 * wait for that build.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager

/** Safety surfaces: this app, the default dialer, and system dialer / emergency / in-call packages. */
object EssentialApps {
    private var cachedPackageSet: Set<String>? = null

    @Synchronized
    fun isEssential(context: Context, packageName: String): Boolean {
        if (packageName == context.packageName) return true
        // A failed telecom lookup yields null, which no package name equals, so the check falls
        // through to the cached set.
        if (packageName == runCatching {
                (context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).defaultDialerPackage
            }.getOrNull()
        ) return true
        if (cachedPackageSet == null) {
            val pm = context.packageManager
            cachedPackageSet = buildSet {
                val intents = listOf(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:")),
                    Intent("android.intent.action.EMERGENCY_DIAL"),
                    Intent("android.intent.action.CALL_EMERGENCY", Uri.parse("tel:")),
                )
                intents.forEach { intent ->
                    pm.queryIntentActivities(intent, PackageManager.MATCH_SYSTEM_ONLY)
                        .forEach { add(it.activityInfo.packageName) }
                }
                // A listed name counts only if it is installed with a system or updated-system
                // flag, and a missing package is treated as not essential.
                listOf(
                    "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
                    "com.android.emergency", "com.google.android.apps.safetyhub",
                    "com.android.incallui", "com.samsung.android.incallui",
                    "com.android.phone", "com.android.server.telecom",
                ).forEach { pkg ->
                    if (runCatching { pm.getApplicationInfo(pkg, 0).flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 }.getOrDefault(false)) add(pkg)
                }
            }
        }
        return packageName in cachedPackageSet.orEmpty()
    }
}
