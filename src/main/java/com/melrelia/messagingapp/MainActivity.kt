/*
 * Composes signed-in content only once an account exists, showing just a themed background until
 * then.
 */
package com.melrelia.messagingapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.melrelia.messagingapp.utils.SignedInAccount

@Composable
internal fun SignedInRoute(
    account: SignedInAccount?,
    content: @Composable (SignedInAccount) -> Unit,
) {
    // Because of this branch, content always receives a non-null account, so callers never handle
    // the missing case.
    if (account == null) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    } else {
        // Keyed by user so a different account gets fresh composition state.
        key(account.userId) { content(account) }
    }
}
