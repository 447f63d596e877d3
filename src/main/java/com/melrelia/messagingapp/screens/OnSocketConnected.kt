/*
 * Sets the shared connection state to true, so Compose readers update, and writes a debug log.
 */
package com.melrelia.messagingapp.screens

import android.util.Log

import androidx.compose.runtime.MutableState

fun onSocketConnected(isSocketConnected: MutableState<Boolean>) {
    isSocketConnected.value = true
    Log.d("SocketStatus", "Socket reconnected! Flushing outbox queue...")
}
