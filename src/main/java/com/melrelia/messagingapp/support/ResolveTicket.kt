package com.melrelia.messagingapp.support

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun resolveTicket(
    context: Context,
    id: String,
    busy: MutableState<Boolean>,
    banner: MutableState<String?>,
    attempt: MutableIntState,
) {
    when (val r = SupportStore.setStatus(context, id, "resolved")) {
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
