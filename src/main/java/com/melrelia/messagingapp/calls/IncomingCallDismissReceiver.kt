/*
 * Turns the incoming-call dismiss broadcast into a CallController.dismissIncoming call, passing
 * along the session id and owner id from the intent.
 */
package com.melrelia.messagingapp.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class IncomingCallDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and a missing id extra is passed on as null.
        if (intent.action != ACTION_DISMISS) return
        CallController.dismissIncoming(
            intent.getStringExtra("session_id"),
            intent.getStringExtra("owner_id"),
        )
    }

    companion object {
        const val ACTION_DISMISS = "com.melrelia.messagingapp.call.DISMISS_INCOMING"
    }
}
