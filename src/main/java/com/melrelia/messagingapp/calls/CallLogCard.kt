package com.melrelia.messagingapp.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Call row: a video or audio icon, red when the call was missed, and the call's
 * text. For a group call that is still ongoing, a "Join" button joins it.
 */
@Composable
fun CallLogCard(log: CallLog) {
    val activeCalls by CallController.activeCalls.collectAsState()
    val activeCall = activeCalls[log.call_id]
    // Live status and duration from the active set override the stored row, so the text follows
    // the call as it runs; media still comes from the log.
    val displayed = activeCall?.let { live ->
        log.copy(status = live.status, duration = live.duration_seconds)
    } ?: log
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val icon = if (log.media == "video") Icons.Default.Videocam else Icons.Default.Call
        val missed = displayed.status == "missed"
        Icon(imageVector = icon, contentDescription = null, tint = if (missed) Color.Red else LocalContentColor.current)
        // A row still marked "ongoing" whose call is no longer in the active set
        // is shown as ended.
        val staleOngoing = displayed.status == "ongoing" && activeCall == null
        Text(
            text = if (staleOngoing) "Call ended" else displayed.text(),
            color = if (missed) Color.Red else LocalContentColor.current,
        )
        // Join appears only for a group call still in the active set and ongoing, never from the
        // stored log status alone.
        if (activeCall?.group_id != null && activeCall.status == "ongoing") {
            Button(onClick = { CallController.joinGroup(context, activeCall) }) {
                Text("Join")
            }
        }
    }
}

/** The "Join \<media\> call" affordance shown while a group call is ongoing. */
@Composable
fun ActiveGroupCallBanner(groupId: String) {
    val activeCalls by CallController.activeCalls.collectAsState()
    // Takes the first ongoing call for the group; with none, the composable returns and renders
    // nothing.
    val call = activeCalls.values.firstOrNull {
        it.group_id == groupId && it.status == "ongoing"
    } ?: return
    val context = LocalContext.current
    Button(onClick = { CallController.joinGroup(context, call) }) {
        Text("Join ${call.media} call")
    }
}
