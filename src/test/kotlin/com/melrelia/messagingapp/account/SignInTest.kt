/*
 * Each test builds MainActivity with nothing stored, waits for the sign-in screen, and types into
 * it through Screen.submitAuthScreen, which switches to sign-up when a username is given. Results
 * are read from the screen, from SessionManager's stored values and from SocketManager, which is
 * disconnected after each test.
 */
package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.rearmMainThread
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.session.SessionMode
import com.melrelia.messagingapp.utils.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/** Register and sign in, typed into AuthScreen from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val screen = Screen { controller.get() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Before
    fun start() {
        rearmMainThread()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.waitFor("Welcome Back")
    }

    @After
    fun close() {
        SocketManager.disconnect()
    }

    @Test
    fun newAccountRegistersSignsInAndOpensTheParentShell() {
        // Eight characters of a random UUID keep the name and email unused, since registering a
        // taken email fails, as the last test shows.
        val name = "new-${UUID.randomUUID().toString().take(8)}"
        screen.submitAuthScreen("$name@example.test", username = name)
        screen.waitFor("Your circle")

        // A fresh registration lands in the parent persona, whose Controls tab is titled Family
        // controls.
        assertEquals("Family controls", screen.controlsTitle())
        // The stand-in keeps the account: its password signs in over the API too.
        assertEquals(name, TestAccounts.login("$name@example.test").username)
        // Sign-in asked for a renewable session, and the phone stored it.
        assertEquals(SessionMode.RENEWABLE, SessionManager.mode(activity))
        screen.waitUntil("the app's socket") { SocketManager.socket?.connected() == true }
    }

    @Test
    fun linkedChildSignsInToTheChildShell() {
        // Only the child of the linked family is used; the parent account is ignored.
        val (_, child) = TestAccounts.family()
        screen.submitAuthScreen(TestAccounts.email(child))
        screen.waitFor("Your circle")

        assertEquals("My activity", screen.controlsTitle())
        assertEquals(child.userId, SessionManager.getUserId(activity))
    }

    @Test
    fun wrongPasswordOrTakenEmailKeepsTheSignInScreen() {
        val account = TestAccounts.register()
        screen.submitAuthScreen(TestAccounts.email(account), password = "wrong-password")
        screen.waitFor("Authentication failed. Check credentials.")
        // A refused sign-in stores no user id.
        assertNull(SessionManager.getUserId(activity))

        // Signing up again with the same email shows the registration error and still stores
        // nothing.
        screen.submitAuthScreen(TestAccounts.email(account), username = "again")
        screen.waitFor("Network error: Registration failed")
        assertNull(SessionManager.getUserId(activity))
    }
}
