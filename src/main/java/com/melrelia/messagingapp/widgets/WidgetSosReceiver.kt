/*
 * Handles the widget's SOS broadcast: once a signed-in session exists and the tap's owner extra
 * matches its user, it sends an SOS on an IO coroutine and writes progress and outcome text to the
 * widget store. A shared atomic flag lets one send run at a time, and goAsync keeps the broadcast
 * open until the finally block ends it.
 */
package com.melrelia.messagingapp.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.melrelia.messagingapp.sos.SosSender
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WidgetSosReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SOS) return
        val appContext = context.applicationContext
        val userId = SessionManager.getUserId(appContext)
        val token = SessionManager.getToken(appContext)
        // Only the signed-in owner of the widget may trigger SOS; otherwise refresh the widgets.
        if (userId.isNullOrBlank() || token.isNullOrBlank() || intent.getStringExtra("owner") != userId) {
            FamilyWidgetProvider.renderAll(appContext)
            return
        }
        // Taps that arrive while a send is running are dropped, because the flag is shared by
        // every receiver instance.
        if (!sending.compareAndSet(false, true)) return
        val pending = goAsync()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                FamilyWidgetStore.sosStatus(appContext, userId, "Sending SOS…")
                val sos = SosSender.triggerAndWait(appContext, "widget")
                // A null result shows "not confirmed"; a non-null but inactive one shows "closed".
                val message = when {
                    sos?.active == true -> "SOS active · open FamSafe"
                    sos != null -> "SOS closed"
                    else -> "SOS not confirmed yet · retrying"
                }
                FamilyWidgetStore.sosStatus(appContext, userId, message)
            } catch (e: Exception) {
                FamilyWidgetStore.sosStatus(
                    appContext,
                    userId,
                    "SOS could not be sent. Check connection and tap to retry."
                )
                Log.w("FamilyWidget", "SOS dispatch failed", e)
            } finally {
                // The flag is reset even after an exception, so later taps can send again.
                sending.set(false)
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_SOS = "com.melrelia.messagingapp.widget.SOS"
        private val sending = AtomicBoolean(false)
    }
}
