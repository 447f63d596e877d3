/*
 * Exposes the recovery panel's send step as a public suspend function that passes its arguments
 * straight through to `send`.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.SessionManager
import org.json.JSONObject

/**
 * `keys` and each state are passed as the same objects, so changes `send` makes to the map or the
 * states reach the caller.
 */
suspend fun recoveryRemotePanelSend(keys: MutableMap<String, String>, context: Context, session: SessionManager.Session, selected: MutableState<String?>, busy: MutableState<Boolean>, minutes: MutableState<Int>, receipt: MutableState<JSONObject?>, notice: MutableState<String>) = send(keys, context, session, selected, busy, minutes, receipt, notice)
