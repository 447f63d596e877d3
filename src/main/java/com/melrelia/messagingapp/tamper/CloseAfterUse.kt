/*
 * Closes the removal dialog when invoked, passing the context and PIN state it was built with.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import androidx.compose.runtime.MutableState

private class CloseAfterUse(
    private val context: Context,
    private val pinState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        closeRemovalDialog(context, pinState)
    }
}
