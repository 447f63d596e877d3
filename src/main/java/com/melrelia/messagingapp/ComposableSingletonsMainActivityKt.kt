/*
 * Keeps two button labels as composable lambdas stored in an object, so each label is built once
 * and the same instance is shared by every caller.
 */
package com.melrelia.messagingapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Button labels used by MainActivity.
object `ComposableSingletons$MainActivityKt` {
    /**
     * The RowScope receiver means this only fits a row-shaped content slot, such as a Button's
     * content.
     */
    internal val returnToLoginButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Return to Login", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the same white bold styling as the label above; only the text differs.
     */
    internal val logBackInButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Click here to log back in on this device", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
