package com.melrelia.messagingapp.extratime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static singletons used to avoid recreating instances of content at every recomposition
 */
object ComposableSingletonsExtraTimeApprovalActivityKt {
  /**
   * "Done" button label
   */
  @JvmField
  internal val doneButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // The label is fixed text rather than a string resource, so it does not follow the device
    // language.
    Text(text = "Done")
  }

  /**
   * "Close" button label
   */
  @JvmField
  internal val closeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Close")
  }

  /**
   * "Decline" button label
   */
  @JvmField
  internal val declineButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Decline")
  }
}
