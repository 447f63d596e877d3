/*
 * Drives the family location request on the guardian's phone from start to finish. The child's
 * request is created over HTTP with the child's bearer token. A data message is then fed straight
 * into MyFirebaseMessagingService, and the content intent of the resulting notification launches
 * MainActivity. Screen reads whichever activity the test has assigned, so that activity must be
 * launched before any screen call. The second test checks that a push for another recipient, or
 * for a request already decided, posts no notification.
 */
package com.melrelia.messagingapp.location

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.account.Screen
import com.melrelia.messagingapp.api.ParentLocationApi
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The guardian's phone; the child asks, from their own phone, to see the guardian's location. */
@RunWith(RobolectricTestRunner::class)
class FamilyLocationSharingTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            // Runs once, before any test in the class, ahead of the per-test Phone rule and the
            // family fields.
            StandIn.start()
        }
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own family pair: the first
     * account is read as the guardian and the second as the child.
     */
    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second

    /**
     * Before each test, Phone resets WorkManager and the process's location singletons, then signs
     * the guardian in.
     */
    @get:Rule
    val phone = Phone { TestAccounts.signIn(guardian) }

    private lateinit var activity: MainActivity
    /**
     * Screen receives a lambda, so it reads activity only when used; any use before the activity
     * is assigned throws UninitializedPropertyAccessException.
     */
    private val screen = Screen { activity }

    /**
     * Disconnects the socket after each test, so an open connection does not carry into the next
     * one.
     */
    @After
    fun disconnect() = SocketManager.disconnect()

    /**
     * The custom getter builds a new Retrofit client on every access. The bearer token is passed
     * on each call, so the same API acts for either account.
     */
    private val sharing: ParentLocationApi
        get() = Retrofit.Builder().baseUrl(AppConfig.BASE_URL).client(AuthHttp.base)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ParentLocationApi::class.java)

    /**
     * Creates a fresh service instance for each push and calls onMessageReceived directly, so the
     * push is handled before this function returns.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build())

    private fun notifications() =
        shadowOf(TestAccounts.context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Creates the request as the child, aimed at the guardian's user id, and returns the
     * response's "id" field; the cast throws if that field is not a String.
     */
    private fun childAsks(): String = runBlocking {
        sharing.request(TestAccounts.bearer(child), guardian.userId!!).body()!!["id"] as String
    }

    @Test
    fun childsRequestIsNotifiedAndTheGuardianAllowsItFromFamilySharing() {
        val requestId = childAsks()
        push(mapOf("type" to "family_location_request", "recipient_id" to guardian.userId!!, "request_id" to requestId))
        // single() fails the test if no notification was posted, or more than one.
        val posted = notifications().single()
        assertEquals("Family location request", shadowOf(posted).contentTitle)

        // Starts the activity with the Intent saved in the notification's PendingIntent, as a tap
        // on the notification would.
        activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        screen.waitFor("${child.username}: pending")
        screen.click("Allow 15 min")
        screen.waitFor("${child.username}: approved")
        // The child's inbox is read after approval, and exactly one link must belong to the
        // guardian.
        val childSees = runBlocking { sharing.inbox(TestAccounts.bearer(child)).body()!! }
        assertTrue(childSees.links!!.single { it.id == guardian.userId }.sharing_enabled)
    }

    @Test
    fun aPushForAnotherAccountOrAnAnsweredRequestPostsNothing() {
        val requestId = childAsks()
        // The signed-in account is the guardian, so this push, addressed to the child's id, must
        // be dropped.
        push(mapOf("type" to "family_location_request", "recipient_id" to child.userId!!, "request_id" to requestId))
        // Declines the request over the API, so the next push refers to a request that is already
        // answered.
        runBlocking { sharing.decide(TestAccounts.bearer(guardian), requestId, mapOf("approve" to false)) }
        push(mapOf("type" to "family_location_request", "recipient_id" to guardian.userId!!, "request_id" to requestId))
        // One empty check covers both pushes.
        assertTrue(notifications().isEmpty())
    }
}
