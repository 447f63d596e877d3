package com.melrelia.messagingapp.support

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Bumps the attempt counter on each emitted value. */
internal class ListAttemptCounter(private val attempt: MutableIntState) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The emitted value is ignored; every emission, null included, increments attempt.
        attempt.intValue += 1
    }
}
