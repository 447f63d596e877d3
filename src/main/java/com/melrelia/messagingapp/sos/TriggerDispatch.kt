package com.melrelia.messagingapp.sos

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager

/** Sends the SOS for the given trigger through [SosSender]; the result is not
 *  used here. */
internal suspend fun dispatchTrigger(app: Context, session: SessionManager.Session, requestId: String, trigger: String) {
  // Every outcome, including HandoffUnconfirmed, is discarded, so callers get no failure signal.
  SosSender.dispatch(app, session, requestId, trigger)
}
