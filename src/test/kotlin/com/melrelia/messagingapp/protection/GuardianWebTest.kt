/*
 * Checks the guardian's Websites section against the web filter rules the server holds, for a
 * freshly linked guardian and child. showSection signs the guardian in and hosts
 * GuardianWebSection directly in an empty compose activity. Each test clicks controls by test tag,
 * then polls the stored rules through rulesOnStandIn. The second test changes the rules from
 * outside before the screen saves, to show that the section does not overwrite a newer version on
 * the server.
 */
package com.melrelia.messagingapp.protection

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.screens.GuardianWebSection
import com.melrelia.messagingapp.vpn.WebFilterApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The guardian's Websites section of the Controls tab, for a linked child. */
@RunWith(RobolectricTestRunner::class)
class GuardianWebTest {
    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second

    /**
     * The also block registers the plain ComponentActivity with the shadow package manager before
     * the rule launches it, so the rule's host activity can resolve.
     */
    @get:Rule
    val compose = createComposeRule().also {
        // The test's host activity is not in the app's manifest.
        shadowOf(TestAccounts.context.packageManager)
            .addActivityIfNotPresent(ComponentName(TestAccounts.context, ComponentActivity::class.java))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * Polled repeatedly inside waits; a null body makes checkNotNull throw, which ends the wait
     * with that error instead of a timeout.
     */
    private fun rulesOnStandIn() =
        runBlocking { checkNotNull(WebFilterApi.factory().rules(TestAccounts.bearer(guardian), child.userId!!).body()) }

    private fun showSection() {
        TestAccounts.signIn(guardian)
        compose.setContent { GuardianWebSection(guardian.token, child.userId!!) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Website filter").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun guardianTurnsTheFilterOnAndBlocksACategory() {
        showSection()
        compose.onNodeWithTag("web_filter_enabled").performClick()
        // The first click should save the rules with the filter enabled.
        compose.waitUntil(10_000) { rulesOnStandIn().enabled }
        // The notice stays once the saved rules are shown again.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("web_category_gambling").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Saved", substring = true).assertExists()
        compose.onNodeWithTag("web_category_gambling").performClick()
        compose.waitUntil(10_000) { rulesOnStandIn().blocked_categories == listOf("gambling") }
        // Two saves were made, enabling the filter and then blocking gambling, so the stored
        // version is expected to be 2.
        assertEquals(2L, rulesOnStandIn().version)
    }

    @Test
    fun aChangeMadeElsewhereMeanwhileIsNotOverwritten() {
        showSection()
        // The rules are replaced through another client after the section has loaded, so the
        // section still holds the older version when gambling is clicked.
        WebFilterTest.setRules(guardian, child.userId!!, listOf("adult"))
        compose.onNodeWithTag("web_category_gambling").performClick()
        // Once loading ends, the conflict notice must be shown and the outside change must still
        // be what the server holds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Loading", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("changed somewhere else", substring = true).assertExists()
        assertEquals(listOf("adult"), rulesOnStandIn().blocked_categories)
    }
}
