/*
 * Wraps closeRemovalDialog in a no-argument callback that captures the context and the PIN state.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState

private fun closeActionThree(
    context: Context,
    pinState: MutableState<String>,
): () -> Unit {
    return { closeRemovalDialog(context, pinState) }
}
