package com.melrelia.messagingapp.account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melrelia.messagingapp.TestAccounts
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * What a user sees and touches on the activity's Compose screen, read from its semantics while the
 * main looper runs as on a phone (no test recomposer, so coroutines resume on the main thread).
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Screen(private val activity: () -> Activity) {
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots(activity().window.decorView).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun find(text: String, action: Boolean = false): SemanticsNode? = nodes().firstOrNull { node ->
        if (action) node.texts().any { it == text } && node.config.getOrNull(SemanticsActions.OnClick) != null
        else node.texts().any { it.contains(text) }
    }

    /** Lets the main looper run frames and posted work for [millis] of its clock. */
    fun settle(millis: Long = 50) {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        // As Compose's own test harness does: lay out what the last frame changed.
        roots(activity().window.decorView).forEach { it.measureAndLayoutForTest() }
    }

    fun shows(text: String): Boolean = find(text) != null

    /** Polls (main looper running) until [condition] holds. */
    fun waitUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            settle()
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                error("timed out waiting for $what; the screen shows ${nodes().flatMap { it.texts() }} (${nodes().size} nodes)")
            }
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMillis: Long = 20_000) = waitUntil("\"$text\"", timeoutMillis) { shows(text) }

    fun click(text: String) {
        waitUntil("a control \"$text\"") { find(text, action = true) != null }
        find(text, action = true)!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(label: String, value: String) {
        fun field() = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it.contains(label) } }
        waitUntil("a field \"$label\"") { field() != null }
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Types into AuthScreen's fields and presses its button, as a user would. */
    fun submitAuthScreen(email: String, password: String = TestAccounts.PASSWORD, username: String? = null) {
        if (username != null) {
            click("Don't have an account? Sign up")
            type("Username", username)
        }
        type("Email", email)
        type("Password", password)
        click(if (username != null) "Create Account" else "Sign In")
    }

    /** Opens the shell's Controls tab, whose title tells the persona. */
    fun controlsTitle(): String {
        click("Controls")
        waitUntil("the Controls title") { shows("Family controls") || shows("My activity") }
        return if (shows("Family controls")) "Family controls" else "My activity"
    }
}
