package com.melrelia.messagingapp.tamper

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** FamSafe's Device Administrator: extra confirmation before a standard uninstall. */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        TamperMonitor.check(context)
        ProtectionSync.trigger(context, true)
    }

    /** Records the request, then returns the warning Android shows in its deactivation dialog. */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence? {
        TamperMonitor.adminDisableRequested(context)
        return TamperProtection.disableWarning(context)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        TamperMonitor.check(context)
        ProtectionSync.trigger(context, true)
    }
}
