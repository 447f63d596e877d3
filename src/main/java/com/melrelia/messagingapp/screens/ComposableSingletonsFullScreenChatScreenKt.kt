/*
 * Holds composable lambdas as object-level values, so each lambda is built once and the same
 * instance is reused wherever it is passed. The arrow and back values are small styled glyphs. The
 * content value stacks a chat header and a check-in bar on an alabaster column, using fixed sample
 * data and empty callbacks.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

// Shared composable lambdas used by the full-screen chat screen.
internal object ComposableSingletonsFullScreenChatScreenKt {
    /**
     * A row slot that draws nothing, for callers that need some row content but should show none.
     */
    val rowScopeEmpty: @Composable RowScope.() -> Unit = {
    }

    /**
     * Padding follows the background in the modifier chain, so the 8 dp sits inside the rounded
     * alabaster shape.
     */
    val backButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u2190",
            modifier = Modifier
                .background(alabaster, RoundedCornerShape(12.dp))
                .padding(8.dp),
            color = obsidian
        )
    }

    /**
     * The up and down arrows share size and weight and differ only in color, slate versus cobalt.
     */
    val upArrowText: @Composable () -> Unit = {
        Text(
            "\u25b4",
            color = slate,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val downArrowText: @Composable () -> Unit = {
        Text(
            "\u25be",
            color = cobalt,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val fullScreenChatContent: @Composable () -> Unit = {
        Column(modifier = Modifier.background(alabaster)) {
            // The arguments are positional, so their order must match FullScreenChatHeader's
            // parameter order.
            FullScreenChatHeader(
                "Sam",
                null,
                true,
                "\ud83c\udf92 At School \u2022 \ud83d\udd0b 84%",
                false,
                {},
                {}
            )
            // Leaves a fixed 32 dp gap between the header and the check-in bar.
            Spacer(Modifier.height(32.dp))
            QuickCheckInBar(
                {},
                {},
                Modifier,
                false,
                true
            )
        }
    }
}
