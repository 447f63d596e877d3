/*
 * Sends the current draft for the ticket through SupportStore and clears busy in both outcomes. On
 * failure the draft stays and the error goes to banner. On success the draft is emptied and
 * attempt is incremented.
 */
package com.melrelia.messagingapp.support

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun sendReply(
    context: Context,
    id: String,
    reply: MutableState<String>,
    busy: MutableState<Boolean>,
    banner: MutableState<String?>,
    attempt: MutableIntState,
) {
    when (val r = SupportStore.reply(context, id, reply.value)) {
        is SupportResult.Failed -> {
            busy.value = false
            banner.value = r.message
        }
        else -> {
            busy.value = false
            reply.value = ""
            attempt.intValue += 1
        }
    }
}
