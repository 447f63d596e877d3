/*
 * Checks under Robolectric that MainActivity, launched with no saved session, shows the sign-in
 * form's Email and Password fields.
 */
package com.melrelia.messagingapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Test
    fun signedOutStartShowsTheSignInFields() {
        compose.onNodeWithText("Email").assertExists()
        compose.onNodeWithText("Password").assertExists()
    }
}
