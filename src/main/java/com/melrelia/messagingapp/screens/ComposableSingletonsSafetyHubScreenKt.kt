package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.melrelia.messagingapp.components.FamSafePageHeading

@Suppress("unused", "UNUSED_PARAMETER")
object ComposableSingletonsSafetyHubScreenKt {
  internal val safetyHubHeading: @Composable LazyItemScope.() -> Unit = {
    FamSafePageHeading("Your safety hub", "Clear actions when you need support.")
  }

  internal val imSafeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("I'm Safe")
  }

  /**
   * Uses a default SafetyHubUiState and four empty lambdas, so nothing reacts to input.
   */
  internal val safetyHubPreview: @Composable () -> Unit = {
    SafetyHubContent(SafetyHubUiState(), {}, {  }, {}, {  })
  }
}
