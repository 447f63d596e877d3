/*
 * Holds one composable lambda showing "Back to safety" as a label inside a RowScope.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused", "UNUSED_PARAMETER")
object ComposableSingletonsWebsiteBlockedActivityKt {
  internal val backToSafetyButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Back to safety")
  }
}
