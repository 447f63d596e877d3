/*
 * Each test stores a signed-in account through TestAccounts before MainActivity is built, then
 * judges the result only by texts that Screen finds in the Compose tree. Extras reach the app on
 * the launch intent, which is handled as the activity is created, or through controller.newIntent,
 * which is handled by the activity already running. StandIn.start() runs once for the class, and
 * each test ends by disconnecting SocketManager.
 */
package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.rearmMainThread
import android.content.Intent
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.family.FamilyLocationNavigation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * A phone that is already signed in starts into the shell, not AuthScreen. The extras of a
 * notification tap open the tab or screen they name, at start and while the activity runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartSignedInTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The lambda reads controller only when Screen looks at the activity, so Screen can be built
     * with the test object; using it before start() assigns the lateinit controller throws.
     */
    private val screen = Screen { controller.get() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @After
    fun close() {
        SocketManager.disconnect()
    }

    private fun intent() = Intent(TestAccounts.context, MainActivity::class.java)

    private fun start(account: AuthResponse, intent: Intent = intent()) {
        // Signing in comes first, so the session is already stored when MainActivity is created.
        TestAccounts.signIn(account)
        rearmMainThread()
        // setup() takes the activity through create, start and resume before the test reads the
        // screen.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun signedInStartOpensTheShellOnTheMap() {
        start(TestAccounts.register())
        screen.waitFor("Your circle")
        // Welcome Back is the sign-in screen's heading, which SignInTest waits for when the app
        // starts with no one signed in.
        assertTrue(!screen.shows("Welcome Back"))
    }

    @Test
    fun chatTapOpensTheConversationAndAMapTapLaterReturnsToTheMap() {
        val account = TestAccounts.register()
        val friend = TestAccounts.register("friend")
        // The friend sends and the account accepts over the API, so the two are friends before the
        // app starts and reads the extra.
        runBlocking {
            check(TestAccounts.api.sendFriendRequest(TestAccounts.bearer(friend), mapOf("receiverId" to account.userId!!)).isSuccessful)
            check(TestAccounts.api.acceptFriendRequest(TestAccounts.bearer(account), mapOf("senderId" to friend.userId!!)).isSuccessful)
        }
        start(account, intent().putExtra("navigate_to_chat", friend.userId))
        screen.waitFor(friend.username!!)
        assertTrue(!screen.shows("Your circle"))

        controller.newIntent(intent().putExtra("navigate_to_map", true))
        screen.waitFor("Your circle")
    }

    @Test
    fun supportTicketTapWhileRunningOpensTheSupportHub() {
        val account = TestAccounts.register()
        start(account)
        screen.waitFor("Your circle")
        controller.newIntent(
            intent().putExtra("open_destination", "support_ticket").putExtra("ticket_owner", account.userId)
        )
        screen.waitFor("How can we help?")
    }

    @Test
    fun familyLocationRequestOpensSettingsAndQueuesTheOwner() {
        val child = TestAccounts.register("child")
        start(TestAccounts.register(), intent().putExtra("family_location_owner", child.userId))
        screen.waitFor("Your account & preferences")
        assertEquals(child.userId, FamilyLocationNavigation.pendingOwner.value)
    }

    @Test
    fun blankOrUnknownExtrasKeepTheMap() {
        // A chat id of a single space and an unknown destination name must both fall back to the
        // map.
        start(TestAccounts.register(), intent().putExtra("navigate_to_chat", " ").putExtra("open_destination", "elsewhere"))
        screen.waitFor("Your circle")
        // waitFor returns as soon as the map shows, so half a second more of the looper's clock
        // gives a late navigation time to appear before the negative check.
        screen.settle(500)
        assertEquals(false, screen.shows("Messages") || screen.shows("How can we help?"))
    }
}
