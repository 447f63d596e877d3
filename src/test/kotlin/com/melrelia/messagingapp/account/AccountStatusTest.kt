package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.rearmMainThread
import android.content.Context
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthRequest
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import com.melrelia.messagingapp.services.PushTokenRegistrar
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.AuthState
import com.melrelia.messagingapp.session.Jwt
import com.melrelia.messagingapp.session.SessionMode
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID

/**
 * Session renewal, banned or suspended accounts, push tokens: the stand-in's side of the account,
 * read and changed by an admin, on a stand-in whose renewable access tokens live three seconds.
 */
@RunWith(RobolectricTestRunner::class)
class AccountStatusTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var account: AuthResponse
    private lateinit var admin: AuthResponse
    /**
     * Reads controller lazily, so Screen can be built before open() creates the activity.
     */
    private val screen = Screen { controller.get() }

    companion object {
        private const val ADMIN = "account-admin@example.test"

        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start("--admin", ADMIN, "--access-ttl", "3")
        }
    }

    @Before
    fun accounts() {
        // Each test is a new process: the registrar builds its ownership state for this one's app.
        ReflectionHelpers.setStaticField(PushTokenRegistrar::class.java, "instance", null)
        // Once the admin email exists from an earlier test, registration fails with a null body,
        // and logging in returns the existing account.
        admin = runBlocking { TestAccounts.api.register(AuthRequest(ADMIN, TestAccounts.PASSWORD, "admin")) }.body()
            ?: TestAccounts.login(ADMIN)
        account = TestAccounts.register()
    }

    @After
    fun disconnect() = SocketManager.disconnect()

    private fun open() {
        // Resets Compose's main-thread scheduling before each new activity, because Robolectric
        // has dropped the previous test's looper queue.
        rearmMainThread()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun startSignedIn() {
        TestAccounts.signIn(account)
        open()
    }

    private fun setStatus(status: String) {
        // Uses the admin's token, so the status changes on the server while the app runs.
        val (code, body) = Rest.call("PUT", "api/admin/users/${account.userId}/status", admin.token, JSONObject().put("status", status))
        check(code == 200) { "status change refused: $code $body" }
    }

    /** The push token the stand-in holds for the account, as the admin's user list shows it. */
    private fun pushTokenOnServer(): String? {
        val users = JSONArray(Rest.call("GET", "api/admin/users", admin.token).second)
        val user = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("id") == account.userId }
        // A JSON null fcm_token becomes null, which the tests read as no token registered.
        return if (user.isNull("fcm_token")) null else user.getString("fcm_token")
    }

    private fun pushNewToken(token: String) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)

    @Test
    fun expiredAccessIsRenewedAndTheNewOneIsAccepted() {
        open()
        screen.submitAuthScreen(TestAccounts.email(account))
        screen.waitFor("Your circle")
        assertEquals(SessionMode.RENEWABLE, SessionManager.mode(controller.get()))
        // Kept to compare against the token the app's later calls renew it to.
        val first = SessionManager.getToken(controller.get())!!

        // The app's own calls renew the short-lived access; the stand-in takes the new one.
        screen.waitUntil("a renewed access token") {
            // The wait needs both a changed token and an active session, so a changed token in any
            // other session state does not pass.
            SessionManager.getToken(controller.get()) != first && AuthSessions.state.value == AuthState.ACTIVE
        }
        val renewed = SessionManager.getToken(controller.get())!!
        // The renewed token's generation claim must exceed 1, and Jwt.sameLogin must accept both
        // tokens as one login.
        assertEquals(true, (Jwt.payload(renewed)!!.getLong("generation")) > 1)
        assertEquals(true, Jwt.sameLogin(first, renewed))
        // With three-second tokens the first one soon gets 401, while the app, on its renewed
        // token, keeps showing the circle and keeps the user id.
        screen.waitUntil("the first access to expire") { Rest.call("GET", "api/users/${account.userId}", first).first == 401 }
        assertEquals(true, screen.shows("Your circle"))
        assertEquals(account.userId, SessionManager.getUserId(controller.get()))
    }

    @Test
    fun sessionEndedOnTheServerAsksForSignInAgain() {
        open()
        screen.submitAuthScreen(TestAccounts.email(account))
        screen.waitFor("Your circle")
        val token = SessionManager.getToken(controller.get())!!
        assertEquals(200, Rest.call("POST", "api/auth/logout", token, JSONObject()).first)

        screen.waitFor("Your sign-in has ended.")
        assertNull(SessionManager.getUserId(controller.get()))
    }

    @Test
    fun banWhileSignedInShowsTheBanAndSignOutLeaves() {
        startSignedIn()
        screen.waitFor("Your circle")
        // Waits until the app holds a socket for this session, so the ban arrives while the app is
        // connected.
        screen.waitUntil("the app's socket") { SocketManager.connectedSocketForSession(account.userId!!, account.token) != null }

        setStatus("banned")
        screen.waitFor("Account banned")

        screen.click("Sign out")
        screen.waitFor("Welcome Back")
        assertNull(SessionManager.getUserId(controller.get()))
    }

    @Test
    fun suspensionFoundAtStartIsShown() {
        // The status is set before the app starts, so the suspension has to be found during
        // startup.
        setStatus("suspended")
        startSignedIn()
        screen.waitFor("Account suspended")
    }

    @Test
    fun bannedAccountCannotSignIn() {
        setStatus("banned")
        open()
        screen.submitAuthScreen(TestAccounts.email(account))
        // A banned account gets the generic credential failure and no saved session.
        screen.waitFor("Authentication failed. Check credentials.")
        assertNull(SessionManager.getUserId(controller.get()))
    }

    /**
     * The phone's Firebase already holds [token] for the app, cached as FirebaseMessaging keeps it
     * (fetching a new one needs Google's servers).
     */
    private fun phoneHoldsPushToken(token: String) {
        val messaging = FirebaseMessaging.getInstance()
        val string = String::class.java
        // Clears FirebaseMessaging's token store, so the token saved below is the only one cached.
        ReflectionHelpers.callStaticMethod<Unit>(FirebaseMessaging::class.java, "clearStoreForTest")
        val store = ReflectionHelpers.callStaticMethod<Any>(
            FirebaseMessaging::class.java, "getStore", ClassParameter.from(Context::class.java, TestAccounts.context),
        )
        // The saved entry uses the same subtype, sender id and app version that FirebaseMessaging
        // reads itself, so its cached-token lookup finds this token.
        val sender = ReflectionHelpers.callStaticMethod<String>(
            Class.forName("com.google.firebase.messaging.Metadata"), "getDefaultSenderId",
            ClassParameter.from(FirebaseApp::class.java, FirebaseApp.getInstance()),
        )
        val version = ReflectionHelpers.callInstanceMethod<String>(ReflectionHelpers.getField<Any>(messaging, "metadata"), "getAppVersionCode")
        ReflectionHelpers.callInstanceMethod<Unit>(
            store, "saveToken",
            ClassParameter.from(string, ReflectionHelpers.callInstanceMethod<String>(messaging, "getSubtype")),
            ClassParameter.from(string, sender), ClassParameter.from(string, token), ClassParameter.from(string, version),
        )
    }

    @Test
    fun pushTokenIsRegisteredAtSignInAndItsRevocationArmedAtSignOut() {
        val token = "fcm-${UUID.randomUUID()}"
        phoneHoldsPushToken(token)
        startSignedIn()
        screen.waitFor("Your circle")
        screen.waitUntil("the token on the stand-in") { pushTokenOnServer() == token }

        screen.click("Settings")
        screen.click("Sign out")
        screen.waitFor("Welcome Back")
        // The revocation is armed durably: its worker stays queued until Firebase's copy is deleted
        // (the server's unregister call is best-effort, racing the session's own logout).
        val work = WorkManager.getInstance(TestAccounts.context).getWorkInfosForUniqueWork("push-token-revocation").get()
        // Non-empty with none finished means the revocation worker is still queued or running, not
        // succeeded, failed or cancelled.
        assertEquals(true, work.isNotEmpty() && work.none { it.state.isFinished })
    }

    @Test
    fun newPushTokenIsRegisteredForTheSignedInAccount() {
        startSignedIn()
        screen.waitFor("Your circle")
        val token = "fcm-${UUID.randomUUID()}"
        pushNewToken(token)
        // Asserted with no wait, so this passes only if registration finishes within the
        // onNewToken call.
        assertEquals(token, pushTokenOnServer())
    }

    @Test
    fun pushTokenWithoutASignedInAccountIsNotRegistered() {
        open()
        screen.waitFor("Welcome Back")
        pushNewToken("fcm-${UUID.randomUUID()}")
        assertNull(pushTokenOnServer())
    }
}
