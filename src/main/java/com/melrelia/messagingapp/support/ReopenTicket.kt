/*
 * Asks SupportStore to set a ticket's status to "open" and clears busy either way. On failure the
 * message goes to banner, and on success attempt is incremented.
 */
package com.melrelia.messagingapp.support

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun reopenTicket(
    context: Context,
    id: String,
    busy: MutableState<Boolean>,
    banner: MutableState<String?>,
    attempt: MutableIntState,
) {
    when (val r = SupportStore.setStatus(context, id, "open")) {
        is SupportResult.Failed -> {
            busy.value = false
            banner.value = r.message
        }
        else -> {
            busy.value = false
            attempt.intValue += 1
        }
    }
}
