/*
 * Feeds data messages straight into MyFirebaseMessagingService.onMessageReceived and checks the
 * visible result of each push type. Results include started services, posted notifications and
 * their tap intents, opened screens, and changes in shared state held by BanManager,
 * ExtraTimeSync, RemovalRequests, AppBlockManager and WorkManager. Each test signs in the account
 * the push is meant for and first creates the matching server record through TestAccounts,
 * CallPeer, SupportDesk or ControlsFamily. Notifications are read from Robolectric's shadow
 * NotificationManager, and taps from the saved intent of each content PendingIntent. Several
 * checks poll with waitFor rather than asserting at once.
 */
package com.melrelia.messagingapp.support

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.calls.CallPeer
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
import com.melrelia.messagingapp.api.AuthRequest
import com.melrelia.messagingapp.controls.ControlsFamily
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.tamper.RemovalRequests
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.BanManager
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import com.melrelia.messagingapp.services.SosAlarmService
import com.melrelia.messagingapp.support.SupportDesk.waitFor
import com.melrelia.messagingapp.tamper.GuardianTamperActivity
import com.melrelia.messagingapp.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.util.UUID

/** Each push family MyFirebaseMessagingService handles, delivered as the host delivers it. */
@RunWith(RobolectricTestRunner::class)
class PushRoutingTest {
    private val phone = TestAccounts.register("phone")
    /**
     * The friendship between phone and friend is set up as soon as friend is registered, before
     * any test body runs.
     */
    private val friend = TestAccounts.register("friend").also { CallPeer.friends(phone, it) }
    private val app: Application = ApplicationProvider.getApplicationContext<Application>()
    /** A guardian and a linked child, for the pushes of family features. */
    private val family by lazy { ControlsFamily() }

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // Runs before any test instance exists, so the server and the admin account are ready when
        // the field initialisers register accounts.
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
            // The shared stand-in gives this email the admin role, who can suspend users.
            runBlocking { TestAccounts.api.register(AuthRequest(StandIn.ADMIN, TestAccounts.PASSWORD, "Admin")) }
        }
    }

    /**
     * Builds a new service through Robolectric for every push. Each pair becomes one data entry;
     * with mapOf, a later duplicate key replaces an earlier one.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(mapOf(*data)).build())

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The tap intents of the notifications posted with [text]. */
    private fun taps(text: String): List<Intent> =
        notifications().filter { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
            .map { shadowOf(it.contentIntent).savedIntent }

    /**
     * Returns the tap intent of the first notification that matches, or null when none does.
     */
    private fun tapOf(match: (Notification) -> Boolean): Intent? =
        notifications().firstOrNull(match)?.let { shadowOf(it.contentIntent).savedIntent }

    @Test
    fun alarmPushesRingTheSosAlarmAndRaiseTheEmergencyAlarm() {
        TestAccounts.signIn(phone)
        push("type" to "sos_alert", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!, "sender_name" to friend.username!!)
        // Drains started services until SosAlarmService appears; any services started before it
        // are discarded.
        val alarm = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == SosAlarmService::class.java.name }
        assertTrue("the SOS alarm service was not started", alarm != null)

        push("type" to "global_alert", "title" to "Storm warning", "body" to "Stay inside", "sender_id" to friend.userId!!)
        // Exactly one notification carries the alert body, and its tap opens the sender's chat
        // through navigate_to_chat.
        assertEquals(listOf(friend.userId), taps("Stay inside").map { it.getStringExtra("navigate_to_chat") })
    }

    @Test
    fun messagePushesPostNotificationsWhoseTapsReachTheirScreens() {
        // Message notifications need the notification runtime permission before they can be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val group = CallPeer.group(phone, "Weekend", friend)
        TestAccounts.signIn(phone)

        push("type" to "chat_message", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!,
            "sender_name" to friend.username!!, "content" to "See you at five", "message_id" to UUID.randomUUID().toString())
        var chat: Intent? = null
        // The chat notification is found by its shortcut id, which is chat_ followed by the
        // sender's id.
        waitFor("the chat notification") { chat = tapOf { it.shortcutId == "chat_${friend.userId}" }; chat != null }
        assertEquals(friend.userId, chat!!.getStringExtra("navigate_to_chat"))

        push("type" to "group_message", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!, "group_id" to group,
            "group_name" to "Weekend", "sender_name" to friend.username!!, "content" to "Bring snacks")
        // The group notification's text is the sender name, a colon and the content; one of the
        // matching taps must carry the group id.
        assertTrue(taps("${friend.username}: Bring snacks").any { it.getStringExtra("navigate_to_group") == group })
        push("type" to "safe_zone_alert", "sender_id" to friend.userId!!, "title" to "FamSafe: Home", "body" to "${friend.username} arrived at Home")
        assertTrue(taps("${friend.username} arrived at Home").any { it.getBooleanExtra("navigate_to_map", false) })

        // Launching MainActivity with the saved tap intent reproduces tapping the chat
        // notification.
        ActivityScenario.launch<com.melrelia.messagingapp.MainActivity>(chat)
        // The Chats tab, or already the conversation the tap names on top of it.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Direct messages").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithContentDescription("Back to chats").fetchSemanticsNodes().isNotEmpty()
        }
        // In either case the friend's name must show, in the list or on the conversation.
        compose.waitFor(friend.username!!)
    }

    @Test
    fun aTamperRequestShowsTheGuardianItsPinScreen() {
        TestAccounts.signIn(phone)
        // The request names the signed-in phone as guardian. single() below fails on zero or
        // several matching notifications.
        push("type" to "tamper_request", "guardian_id" to phone.userId!!, "pin" to "12345678", "child_name" to "Sam")
        val open = taps("Sam asks to change FamSafe protection. Tap to see your one-time PIN.").single()
        assertEquals(GuardianTamperActivity::class.java.name, open.component?.className)
        assertEquals("12345678", open.getStringExtra("pin"))
    }

    @Test
    fun aSupportReplyForAnotherAccountsTicketOrASignedOutPhoneShowsNothing() {
        val stranger = TestAccounts.register("stranger")
        // The ticket belongs to another account, not to phone.
        val ticket = SupportDesk.ticket(stranger, "Not yours")
        val data = mapOf("type" to "support_reply", "ticket_id" to ticket.getString("id"), "message" to "Private")

        TestAccounts.signIn(phone)
        // The first push reaches a signed-in phone that does not own the ticket, the second a
        // signed-out phone; neither may leave a support notification posted.
        push(*data.toList().toTypedArray())
        SessionManager.clearSession(app)
        push(*data.toList().toTypedArray())

        assertFalse(shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.any { it.tag == SupportNotifications.TAG })
    }

    @Test
    fun accountStatusPushesAskTheServerAndApplyItsAnswer() {
        TestAccounts.signIn(phone)
        val admin = TestAccounts.login(StandIn.ADMIN)
        // Sets the phone account's status on the server, acting as the admin.
        fun setStatus(status: String) =
            family.call(admin, "PUT", "api/admin/users/${phone.userId}/status", JSONObject().put("status", status))

        setStatus("suspended")
        // The push carries no status, so the app asks the server, which now answers suspended.
        push("type" to "suspended")
        // The verifier's own answer ends its check; only then does it take the next push.
        waitFor("the suspension") { BanManager.confirmed.value?.source == "status_check" }
        // The confirmed record holds the user id, the SUSPENDED restriction and status_check as
        // its source.
        assertEquals(BanManager.Confirmed(phone.userId!!, BanManager.Restriction.SUSPENDED, "status_check"), BanManager.confirmed.value)

        setStatus("active")
        // By the time account_banned arrives, the server already reports active, so the answer
        // lifts the restriction instead of applying a ban.
        push("type" to "account_banned")
        waitFor("the restriction to lift") { !BanManager.isBanned.value }
    }

    @Test
    fun anExtraTimeRequestPushNotifiesTheGuardianOfThatRequest() {
        TestAccounts.signIn(family.guardian)
        // The child files a 15-minute request over REST; the push below carries its id.
        val id = family.json(family.child, "POST", "api/extra-time/requests", extraTimeAsk(15)).getString("id")

        // The guardian id is upper-cased, so the notification appearing shows the ids are matched
        // without regard to case.
        push("type" to "extra_time_request", "guardian_id" to family.guardian.userId!!.uppercase(), "request_id" to id)

        // The title is built from the child's name and the 15 minutes asked for.
        val title = "${family.child.username} asks for 15 more minutes"
        waitFor("the request notification") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
    }

    @Test
    fun anExtraTimeResultPushInstallsTheGrantAndTellsTheChild() {
        // Robolectric's network time starts near 1970; without it the app's clock follows the stand-in's.
        ShadowSystemClock.setNetworkTimeAvailable(false)
        TestAccounts.signIn(family.child)
        val id = family.json(family.child, "POST", "api/extra-time/requests", extraTimeAsk(20)).getString("id")
        // This first push makes the child pick up its requests; the pending one must show before
        // the guardian decides.
        push("type" to "extra_time_result")
        waitFor("the pending request") { ExtraTimeSync.child.value.requests.any { it.id == id } }

        family.call(family.guardian, "POST", "api/extra-time/requests/$id/decide",
            JSONObject().put("decision", "approve").put("decision_key", UUID.randomUUID().toString()))
        fun told() = notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Extra time" }
        // A push that lands as the previous pass ends is absorbed by it; the server's next push repeats it.
        repeat(3) {
            if (!told()) push("type" to "extra_time_result")
            // runCatching swallows each 5-second timeout so the loop can push again; the assertion
            // after the loop is the real check.
            runCatching { waitFor("the child's notice", 5_000) { told() } }
        }
        assertTrue(told())
        // The approval installs a grant for the package named in extraTimeAsk.
        assertEquals(listOf("com.example.game"), AppBlockManager.state.value.grants.map { it.packageName })
    }

    @Test
    fun protectionPushesNotifyTheGuardianAndSignalTheAskingChild() {
        TestAccounts.signIn(family.guardian)
        // The child files a removal request over REST while the guardian is the one signed in on
        // this phone.
        family.call(family.child, "POST", "api/users/${family.child.userId}/tamper-protection/request",
            JSONObject().put("device_label", "Pixel 8"))

        push("type" to "protection_request", "guardian_id" to family.guardian.userId!!)
        val title = "${family.child.username} asks to remove FamSafe protection"
        waitFor("the removal request notification") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == title } }

        TestAccounts.signIn(family.child)
        // The signal counter is read before the result pushes so each push's effect can be
        // compared.
        val before = RemovalRequests.signals.value
        // A result addressed to another user's id leaves the counter unchanged.
        push("type" to "protection_request_result", "child_id" to family.guardian.userId!!)
        assertEquals(before, RemovalRequests.signals.value)
        // The child's own id, upper-cased, raises the counter by exactly one.
        push("type" to "protection_request_result", "child_id" to family.child.userId!!.uppercase())
        assertEquals(before + 1, RemovalRequests.signals.value)
    }

    @Test
    fun anAppRulesPushAppliesTheGuardiansRulesAndQueuesTheirSync() {
        TestAccounts.signIn(family.child)
        // The guardian blocks the package on the server; the push then tells the child's phone the
        // rules changed.
        family.call(family.guardian, "PUT", "api/children/${family.child.userId}/apps",
            JSONObject().put("package_name", "com.example.game").put("is_blocked", true))

        push("type" to "app_rules_changed", "target_user" to family.child.userId!!)

        waitFor("the blocked app") { AppBlockManager.isAppBlocked(app, "com.example.game") }
        // The unique work name is app_rules: followed by the child's id, and exactly one entry is
        // queued under it.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app_rules:${family.child.userId}").get()
        assertEquals(1, work.size)
    }

    @Test
    fun aFamilyLocationPushShowsOnlyARequestStillPendingForThisParent() {
        TestAccounts.signIn(family.guardian)
        // The child asks this guardian to share family location, and the server returns the
        // request id.
        val id = family.json(family.child, "POST", "api/family-location/parents/${family.guardian.userId}/request", JSONObject()).getString("id")
        val data = arrayOf("type" to "family_location_request", "recipient_id" to family.guardian.userId!!)

        // A random request id matches nothing pending, so no notification is posted for it.
        push(*data, "request_id" to UUID.randomUUID().toString())
        assertEquals(null, tapOf { it.extras.getString(Notification.EXTRA_TITLE) == "Family location request" })
        push(*data, "request_id" to id)

        val tap = tapOf { it.extras.getString(Notification.EXTRA_TITLE) == "Family location request" }
        // The tap carries the guardian's own id as family_location_owner.
        assertEquals(family.guardian.userId, tap?.getStringExtra("family_location_owner"))
    }

    /**
     * Builds an app-kind extra-time request for com.example.game; client_request_id is a new UUID
     * on every call.
     */
    private fun extraTimeAsk(minutes: Int) = JSONObject().put("client_request_id", UUID.randomUUID().toString())
        .put("kind", "app").put("minutes", minutes).put("reason", "Homework video")
        .put("target", JSONObject().put("package", "com.example.game").put("label", "Game"))
}
