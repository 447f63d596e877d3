package com.melrelia.messagingapp.services

import android.content.Context
import java.util.Locale

/** SOS events an account has silenced or seen closed, so a late push never rings for them again. */
object DismissedSosAlerts {

    fun containsEvent(context: Context, account: String, eventId: String): Boolean =
        eventId.lowercase(Locale.ROOT) in events(context, account)

    fun markEvent(context: Context, account: String, eventId: String) {
        synchronized(this) {
            val updated = events(context, account) + eventId.lowercase(Locale.ROOT)
            prefs(context).edit().putStringSet(account, updated).apply()
        }
    }

    private fun events(context: Context, account: String): Set<String> =
        prefs(context).getStringSet(account, emptySet()).orEmpty()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("famsafe_dismissed_sos", Context.MODE_PRIVATE)
}
