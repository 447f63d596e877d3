package com.melrelia.messagingapp.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.mainThreadComposeRule

/** The compose rule for MainActivity's screens, whose coroutines run on the main thread as on a phone. */
internal fun phoneRule(): ComposeTestRule = mainThreadComposeRule()

/** The phone under test: MainActivity opened by a signed-in account, and its screens. */
internal class ProfilePhone(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun open(account: AuthResponse, link: String? = null): ProfilePhone {
        TestAccounts.signIn(account)
        scenario = if (link == null) {
            ActivityScenario.launch(MainActivity::class.java)
        } else {
            ActivityScenario.launch(
                Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(TestAccounts.context, MainActivity::class.java)
            )
        }
        return this
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) = until(timeoutMs) { shows(text) }

    /** Polls [condition] while the main looper runs the windows' frames and posted work. */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        condition()
    }

    fun tap(text: String) {
        waitFor(text)
        val scrollable = compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        val node = compose.onAllNodesWithText(text)[0]
        if (scrollable) node.performScrollTo()
        node.performClick()
        compose.waitForIdle()
    }

    fun field(label: String): SemanticsNodeInteraction {
        until { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasSetTextAction() and hasText(label))[0]
    }

    /** The Settings tab of the shell. */
    fun openSettings() {
        tap("Settings")
        waitFor("Your account & preferences")
    }

    /** Ends the activity, so nothing of this test's screens keeps running into the next test. */
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Another phone: a socket.io client signed in as [account], recording the events it is sent. */
internal class OtherPhone(account: AuthResponse, vararg events: String) : AutoCloseable {
    val received = LinkedBlockingQueue<Pair<String, Any?>>()
    private val socket: Socket = IO.socket(
        AppConfig.BASE_URL,
        IO.Options.builder()
            .setAuth(mapOf("token" to account.token))
            .setQuery("userId=${account.userId}")
            .setForceNew(true)
            .build(),
    )

    init {
        val connected = java.util.concurrent.CountDownLatch(1)
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        events.forEach { event -> socket.on(event) { args -> received.add(event to args.firstOrNull()) } }
        socket.connect()
        check(connected.await(10, TimeUnit.SECONDS)) { "other phone did not connect" }
    }

    /** The first [event] received within the timeout, or null. */
    fun next(event: String, timeoutMs: Long = 10_000): Any? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val item = received.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (item.first == event) return item.second ?: Unit
        }
        return null
    }

    override fun close() {
        socket.off()
        socket.disconnect()
    }
}
