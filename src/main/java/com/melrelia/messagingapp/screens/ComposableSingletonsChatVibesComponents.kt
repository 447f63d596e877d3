/*
 * A stored composable that stacks one filter row and two sample conversation cards in a padded
 * column on the alabaster background, with 12 dp gaps between them; every callback passed is a
 * no-op.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.alabaster

internal val chatVibesComponents: @Composable () -> Unit = {
    Column(
        modifier = Modifier.background(alabaster).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Takes fixed arguments and an empty lambda, so interacting with it changes nothing.
        RelationshipFilters("all", 2, {})
        ConversationCard(
            "Mira",
            null,
            true,
            "Checked in safe!",
            "\ud83c\udf92 At School \u2022 \ud83d\udd0b 84%",
            2,
            {},
            {}
        )
        // Differs from the first card in its long name, false flag and zero count, so it shows the
        // contrasting case.
        ConversationCard(
            "A friend with a long display name",
            null,
            false,
            "\ud83c\udfa4 Voice Note",
            "\ud83c\udfe1 At Home",
            0,
            {},
            {}
        )
    }
}
