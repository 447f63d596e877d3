/*
 * A no-argument callback that closes the removal dialog with a fixed context and PIN state.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import androidx.compose.runtime.MutableState

private class CloseAfterAsk(
    private val context: Context,
    private val pinState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        closeRemovalDialog(context, pinState)
    }
}
