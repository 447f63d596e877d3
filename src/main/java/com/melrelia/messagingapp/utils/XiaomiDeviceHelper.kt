package com.melrelia.messagingapp.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale

/** MIUI keeps background apps from restarting or running unless the user exempts them. */
object XiaomiDeviceHelper {

    fun isXiaomiDevice(): Boolean =
        Build.MANUFACTURER.lowercase(Locale.ROOT) == "xiaomi"

    /** MIUI's per-app battery saver page for this app. */
    fun getBatterySaverIntent(context: Context): Intent =
        Intent()
            .setComponent(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
            .putExtra("package_name", context.packageName)
            .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager).toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** MIUI's autostart list, where this app may be allowed to start after a reboot. */
    fun getAutostartIntent(context: Context): Intent =
        Intent()
            .setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
