/*
 * Reusable semantics lambda that gives any node it is applied to the fixed accessibility content
 * description "New reply".
 */
package com.melrelia.messagingapp.support

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object NewReplyDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "New reply"
    }
}
