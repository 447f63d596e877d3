/*
 * Gives a deferred call to closeRemovalDialog, capturing context and pinState until invoked.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState

private fun closeActionTwo(
    context: Context,
    pinState: MutableState<String>,
): () -> Unit {
    return { closeRemovalDialog(context, pinState) }
}
