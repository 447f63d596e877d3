/*
 * Exposes the recovery panel's refresh step as a public suspend function that passes its arguments
 * straight through to `refresh`.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.SessionManager

/**
 * The same `MutableState` objects are handed over, so any writes `refresh` makes to them are
 * visible to the caller.
 */
suspend fun recoveryRemotePanelRefresh(childId: String, context: Context, session: SessionManager.Session, busy: MutableState<Boolean>, channels: MutableState<List<Pair<String, String>>>, selected: MutableState<String?>, notice: MutableState<String>) = refresh(childId, context, session, busy, channels, selected, notice)
