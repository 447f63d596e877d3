/*
 * Keeps the floating chat bubble placement in one shared StateFlow backed by SharedPreferences.
 * Observe and load fill the flow from storage on first use, and save validates, publishes and
 * persists a placement.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object FloatingBubblePosition {
    private val flow = MutableStateFlow<BubblePlacement?>(null)
    fun observe(context: Context): StateFlow<BubblePlacement?> {
        load(context)
        return flow
    }

    fun load(context: Context): BubblePlacement = flow.value ?: run {
        val prefs = context.getSharedPreferences("floating_chat_position", Context.MODE_PRIVATE)
        val loaded = BubbleGeometry.valid(
            BubblePlacement(prefs.getBoolean("right_side", true), prefs.getFloat("top_fraction", 0.35f)),
        )
        // compareAndSet keeps any placement that save has already published, but this stored value
        // is still returned.
        flow.compareAndSet(null, loaded)
        loaded
    }

    fun save(context: Context, placement: BubblePlacement) {
        val valid = BubbleGeometry.valid(placement)
        flow.value = valid
        context.getSharedPreferences("floating_chat_position", Context.MODE_PRIVATE).edit()
            .putBoolean("right_side", valid.rightSide)
            .putFloat("top_fraction", valid.fraction)
            .apply()
    }
}
