/*
 * Reports map visibility, true while the lifecycle is at least STARTED, on bind and on each event
 * until closed.
 */
package com.melrelia.messagingapp.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object MapUiLifecycleBinding {
    fun bind(lifecycle: Lifecycle, visible: (Boolean) -> Unit): AutoCloseable {
        val observer = LifecycleEventObserver { _, _ ->
            visible(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        }
        lifecycle.addObserver(observer)
        visible(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        return AutoCloseable {
            lifecycle.removeObserver(observer)
            // Closing always ends with false, leaving the map hidden.
            visible(false)
        }
    }
}
