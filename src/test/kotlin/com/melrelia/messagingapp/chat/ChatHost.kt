package com.melrelia.messagingapp.chat

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse

/** A screen tall enough for the Chats tab to lay out every row. */
const val TALL_PHONE = "w360dp-h1400dp"

/** The phone under test: the app signed in as one account, opened on the Chats tab. */
internal object ChatHost {
    fun start() {
        StandIn.start()
        TestKeyStore.install()
    }

    /** MainActivity as a chat notification opens it: the Chats tab with [chatWith] open. */
    fun launch(account: AuthResponse, chatWith: String? = null): ActivityScenario<MainActivity> {
        TestAccounts.signIn(account)
        val intent = Intent(TestAccounts.context, MainActivity::class.java)
        chatWith?.let { intent.putExtra("navigate_to_chat", it) }
        return ActivityScenario.launch(intent)
    }

    /**
     * The Chats tab's list. A chat notification's intent opens the tab (the shell otherwise starts
     * on the map); the conversation it names is closed with its back button if it opened.
     */
    fun openChatsTab(compose: ComposeTestRule, account: AuthResponse, via: String): ActivityScenario<MainActivity> =
        launch(account, chatWith = via).also {
            compose.waitOrDump(30_000) {
                compose.onAllNodesWithContentDescription("Back to chats").fetchSemanticsNodes().isNotEmpty() ||
                    compose.onAllNodesWithTagCount("chat-list") > 0
            }
            if (compose.onAllNodesWithTagCount("chat-list") == 0) {
                compose.onNodeWithContentDescription("Back to chats").performClick()
            }
            compose.waitForTag("chat-list")
        }

    /** A conversation opened from the Chats tab by tapping its row. */
    fun openConversation(compose: ComposeTestRule, account: AuthResponse, name: String, via: String): ActivityScenario<MainActivity> =
        openChatsTab(compose, account, via).also {
            compose.waitForTag("conversation-$name")
            // A row being refreshed can drop a tap, as on a phone: tap again until it opens.
            repeat(3) {
                if (compose.onAllNodesWithTagCount("chat-input") > 0) return@repeat
                compose.onNodeWithTag("conversation-$name").performClick()
                runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithTagCount("chat-input") > 0 } }
            }
            compose.waitForTag("chat-input")
        }
}

fun ComposeTestRule.waitOrDump(timeoutMs: Long, condition: () -> Boolean) = try {
    waitUntil(timeoutMs, condition)
} catch (e: Throwable) {
    println(onRoot(useUnmergedTree = true).printToString())
    throw e
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(description: String, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitUntilGone(text: String, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.onAllNodesWithTagCount(tag: String) =
    onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().size

/** Types into a field of a dialog without focusing it, so no keyboard is raised over the dialog. */
fun SemanticsNodeInteraction.typeInDialog(text: String) {
    performSemanticsAction(SemanticsActions.SetText) { setText -> setText(AnnotatedString(text)) }
}
