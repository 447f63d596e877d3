/*
 * Counterpart to onSocketConnected: it sets the shared connection state to false and writes a
 * debug log.
 */
package com.melrelia.messagingapp.screens

import android.util.Log

import androidx.compose.runtime.MutableState

fun onSocketDisconnected(isSocketConnected: MutableState<Boolean>) {
    isSocketConnected.value = false
    Log.d("SocketStatus", "Socket disconnected. Messages will be queued.")
}
