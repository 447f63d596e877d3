package com.melrelia.messagingapp.tamper

/**
 * Recognises the system settings screens from which FamSafe's protection could be switched off.
 */
object TamperSettingsDetector {
    private val SETTINGS_PACKAGES = setOf(
        "com.android.settings",
        "com.google.android.settings",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
    )

    /** Screens that can remove protection from any app, FamSafe included. */
    private val PROTECTION_SCREENS = listOf(
        "DeviceAdminAdd",
        "DeviceAdminSettings",
        "AccessibilitySettings",
        "UsageAccess",
        "OverlaySettings",
        "ManageAppOverlayPermission",
    )

    fun isSettings(packageName: String): Boolean = packageName in SETTINGS_PACKAGES

    fun shouldIntercept(packageName: String?, activity: String?, ownAppHeader: Boolean): Boolean {
        if (packageName == null || !isSettings(packageName)) return false
        // A settings page showing FamSafe's own app header (app info, permissions) is always
        // intercepted.
        if (ownAppHeader) return true
        val name = activity ?: return false
        return PROTECTION_SCREENS.any { name.contains(it, ignoreCase = true) }
    }
}
