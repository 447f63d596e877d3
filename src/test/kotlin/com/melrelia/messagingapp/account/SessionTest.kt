/*
 * Before each test, an account is registered and signed in, MainActivity is built, and the test
 * waits both for the map and for SocketManager to report a connected socket for that user and
 * token. The tests then drive sign-out through the screen, a forced token refresh through a
 * swapped HTTP client, and a take-over by a second socket.io client signed in as the same account.
 * After each test, that second client, if any, is closed and SocketManager is disconnected.
 */
package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.rearmMainThread
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.screens.loginRequest
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.RefreshOutcome
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sign out, and a session displaced by another sign-in of the same account. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var account: AuthResponse
    private val screen = Screen { controller.get() }
    /**
     * Stays null until signInElsewhere runs, so close() skips it in tests that never open a second
     * connection.
     */
    private var otherPhone: Socket? = null

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Before
    fun startSignedIn() {
        account = TestAccounts.register()
        TestAccounts.signIn(account)
        rearmMainThread()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.waitFor("Your circle")
        // The app's socket must be live before a test acts, because the displacement tests need it
        // connected when the other client takes the session over.
        screen.waitUntil("the app's socket") { SocketManager.connectedSocketForSession(account.userId!!, account.token) != null }
    }

    @After
    fun close() {
        otherPhone?.close()
        SocketManager.disconnect()
    }

    /**
     * Only the status code is kept; the sign-out test treats a 401 as the server having ended the
     * session.
     */
    private fun profileStatus(token: String) = Rest.call("GET", "api/users/${account.userId}", token).first

    @Test
    fun signOutReturnsToSignInAndEndsTheServerSession() {
        screen.click("Settings")
        screen.click("Sign out")
        screen.waitFor("Welcome Back")

        assertNull(SessionManager.getUserId(activity))
        assertNull(SocketManager.socket)
        // The server may end the session after the screen changes, so the old token is polled (up
        // to Rest.poll's default ten seconds) until it is refused.
        Rest.poll("the stand-in to end the session") { profileStatus(account.token) == 401 }
    }

    @Test
    fun aRefreshRefusedForAnIncompleteRequestKeepsTheLogin() {
        // Signed in as the sign-in screen does, with a renewable session.
        SessionManager.saveLogin(activity, runBlocking {
            TestAccounts.api.login(loginRequest(activity, TestAccounts.email(account), TestAccounts.PASSWORD)).body()!!
        })
        val standIn = AuthSessions.http
        // The interceptor never calls chain.proceed, so every request gets an immediate 401 with a
        // Retry-After of 30 and a DEVICE_ID_REQUIRED body, and nothing reaches the network.
        AuthSessions.http = standIn.newBuilder().addInterceptor { chain ->
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized")
                .header("Retry-After", "30")
                .body("""{"error":"deviceId is required","code":"DEVICE_ID_REQUIRED"}""".toResponseBody("application/json".toMediaType()))
                .build()
        }.build()
        // AuthSessions.http is shared object state, so the finally block restores the original
        // client even when the assertion fails; otherwise later tests would get the refusing one.
        try {
            assertEquals(RefreshOutcome.Degraded, runBlocking { AuthSessions.refresh(activity, force = true) })
        } finally {
            AuthSessions.http = standIn
        }
        // A Degraded outcome leaves the stored user id in place.
        assertEquals(account.userId, SessionManager.getUserId(activity))
    }

    /** The same account signs in on another phone, whose socket takes the session over. */
    private fun signInElsewhere(): CountDownLatch {
        // This latch counts down only when the second client is itself displaced, which happens
        // once the app reclaims the session.
        val displacedThere = CountDownLatch(1)
        val login = TestAccounts.login(TestAccounts.email(account))
        val connected = CountDownLatch(1)
        otherPhone = IO.socket(AppConfig.BASE_URL, IO.Options().apply {
            transports = arrayOf("websocket")
            // forceNew gives this client its own connection instead of sharing one with another
            // socket.io client for the same URL.
            forceNew = true
            auth = mapOf("token" to login.token)
            query = "userId=${login.userId}"
        }).apply {
            on(Socket.EVENT_CONNECT) { connected.countDown() }
            on("session:displaced") { displacedThere.countDown() }
            connect()
        }
        // Waits up to ten seconds for the connect event; the check fails the test if it never
        // comes.
        check(connected.await(10, TimeUnit.SECONDS)) { "the other phone did not connect" }
        return displacedThere
    }

    @Test
    fun displacedSessionIsShownAndReclaimed() {
        val displacedThere = signInElsewhere()
        screen.waitFor("Signed in on another device")

        screen.click("Click here to log back in on this device")
        // Reclaiming the session in the app displaces the other client in turn, and that is what
        // counts the latch down.
        assertEquals(true, displacedThere.await(10, TimeUnit.SECONDS))
        screen.waitUntil("the notice to close") { !screen.shows("Signed in on another device") }
        assertEquals(account.userId, SessionManager.getUserId(activity))
    }

    @Test
    fun displacedSessionReturnsToLoginWithTheReauthNotice() {
        signInElsewhere()
        screen.waitFor("Signed in on another device")

        screen.click("Return to Login")
        screen.waitFor("Your sign-in has ended.")
        assertNull(SessionManager.getUserId(activity))
    }
}
