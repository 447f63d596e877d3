package com.melrelia.messagingapp.chat

import android.content.Intent
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.TestKeyStore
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
     * The Chats tab's list, picked from the shell's bar. One list load only: a chat notification's
     * intent starts a second friends refresh beside the tab's, and under the rule's dispatcher the
     * two can interleave their clear-and-fill into a doubled row.
     */
    fun openChatsTab(compose: ComposeTestRule, account: AuthResponse): ActivityScenario<MainActivity> =
        launch(account).also {
            compose.waitOrDump(30_000) { compose.onAllNodes(hasText("Chats") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Chats") and hasClickAction()).performClick()
            compose.waitForTag("chat-list")
        }

    /** A conversation opened from the Chats tab by tapping its row. */
    fun openConversation(compose: ComposeTestRule, account: AuthResponse, name: String): ActivityScenario<MainActivity> =
        openChatsTab(compose, account).also {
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

/** Polls [condition], each time letting the main looper run a frame for windows drawn on its clock. */
fun ComposeTestRule.waitOrDump(timeoutMs: Long, condition: () -> Boolean) = try {
    waitUntil(timeoutMs) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
        condition()
    }
} catch (e: Throwable) {
    println(onRoot(useUnmergedTree = true).printToString())
    throw e
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitUntilGone(text: String, timeoutMs: Long = 15_000) =
    waitOrDump(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.onAllNodesWithTagCount(tag: String) =
    onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().size

/**
 * Holds a finger on the node tagged [tag] past the long-press timeout, which the windows' gesture
 * detectors time in real time and answer on the main looper: both move, a frame at a time.
 */
fun ComposeTestRule.longPress(tag: String) {
    onNodeWithTag(tag).performTouchInput { down(center) }
    repeat(android.view.ViewConfiguration.getLongPressTimeout() / 16 + 6) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(16)
    }
    onNodeWithTag(tag).performTouchInput { up() }
}

/** Types into a field of a dialog without focusing it, so no keyboard is raised over the dialog. */
fun SemanticsNodeInteraction.typeInDialog(text: String) {
    performSemanticsAction(SemanticsActions.SetText) { setText -> setText(AnnotatedString(text)) }
}

/**
 * The merged semantics roots of every resumed Compose window (activities, dialogs, menus, overlay
 * windows), read from the windows themselves: unlike the rule's finders, reading them never waits
 * for Compose to go idle, which a dialog under the rule sometimes never does.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun windowRoots(): List<androidx.compose.ui.platform.ViewRootForTest> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<android.view.View>).toList()
    fun roots(view: android.view.View): List<androidx.compose.ui.platform.ViewRootForTest> = when (view) {
        is androidx.compose.ui.platform.ViewRootForTest -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    return views.filter { it.isAttachedToWindow }.flatMap(::roots).filter {
        it.view.findViewTreeLifecycleOwner()?.lifecycle?.currentState?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) == true
    }
}

private fun androidx.compose.ui.semantics.SemanticsNode.tree(): List<androidx.compose.ui.semantics.SemanticsNode> =
    listOf(this) + children.flatMap { it.tree() }

/** Nodes matching [matcher] in every resumed window, read without waiting for idle. */
fun windowNodes(matcher: SemanticsMatcher): List<androidx.compose.ui.semantics.SemanticsNode> =
    windowRoots().flatMap { it.semanticsOwner.rootSemanticsNode.tree() }.filter { matcher.matches(it) }

/**
 * Polls [condition] while frames and the main looper run, without waiting for Compose to go idle
 * (dialogs, menus, overlay windows); on timeout names what was awaited and what the screen showed.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun ComposeTestRule.waitQuietly(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        mainClock.advanceTimeByFrame()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        windowRoots().forEach { it.measureAndLayoutForTest() }
        if (condition()) return
        if (System.currentTimeMillis() > end) {
            val seen = windowRoots().joinToString(" || ") { root ->
                root.semanticsOwner.rootSemanticsNode.tree().mapNotNull { n ->
                    val tag = n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.TestTag) { null }
                    val text = n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString()
                    listOfNotNull(tag?.let { "#$it" }, text).joinToString(" ").ifBlank { null }
                }.joinToString(", ")
            }
            throw AssertionError("timed out waiting for $what; the screen shows: $seen")
        }
        Thread.sleep(10)
    }
}

/** Waits quietly until a node matching [matcher] shows. */
fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
    waitQuietly(matcher.description, timeoutMs) { windowNodes(matcher).isNotEmpty() }

/**
 * Waits for an enabled node matching [matcher] (or inside it) and fires its click, without waiting
 * for Compose to go idle: safe inside dialogs, menus and overlay windows.
 */
fun ComposeTestRule.tap(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) {
    fun target() = windowNodes(matcher).firstNotNullOfOrNull { it.withAction(SemanticsActions.OnClick) }
        ?.takeIf { androidx.compose.ui.semantics.SemanticsProperties.Disabled !in it.config }
    waitQuietly("a control ${matcher.description}", timeoutMs) { target() != null }
    target()!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Waits for a text field matching [matcher] (or inside it) and sets its text, without waiting for Compose to go idle. */
fun ComposeTestRule.enter(matcher: SemanticsMatcher, text: String, timeoutMs: Long = 15_000) {
    fun target() = windowNodes(matcher).firstNotNullOfOrNull { it.withAction(SemanticsActions.SetText) }
    waitQuietly("a field ${matcher.description}", timeoutMs) { target() != null }
    target()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}

private fun androidx.compose.ui.semantics.SemanticsNode.withAction(
    action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>,
): androidx.compose.ui.semantics.SemanticsNode? =
    if (action in config) this else children.firstNotNullOfOrNull { it.withAction(action) }
