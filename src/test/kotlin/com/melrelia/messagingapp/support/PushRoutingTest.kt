package com.melrelia.messagingapp.support

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.calls.CallPeer
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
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
import java.util.UUID

/** Each push family MyFirebaseMessagingService handles, delivered as the host delivers it. */
@RunWith(RobolectricTestRunner::class)
class PushRoutingTest {
    private val phone = TestAccounts.register("phone")
    private val friend = TestAccounts.register("friend").also { CallPeer.friends(phone, it) }
    private val app: Application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(mapOf(*data)).build())

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The tap intents of the notifications posted with [text]. */
    private fun taps(text: String): List<Intent> =
        notifications().filter { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
            .map { shadowOf(it.contentIntent).savedIntent }

    private fun tapOf(match: (Notification) -> Boolean): Intent? =
        notifications().firstOrNull(match)?.let { shadowOf(it.contentIntent).savedIntent }

    @Test
    fun alarmPushesRingTheSosAlarmAndRaiseTheEmergencyAlarm() {
        TestAccounts.signIn(phone)
        push("type" to "sos_alert", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!, "sender_name" to friend.username!!)
        val alarm = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == SosAlarmService::class.java.name }
        assertTrue("the SOS alarm service was not started", alarm != null)

        push("type" to "global_alert", "title" to "Storm warning", "body" to "Stay inside", "sender_id" to friend.userId!!)
        assertEquals(listOf(friend.userId), taps("Stay inside").map { it.getStringExtra("navigate_to_chat") })
    }

    @Test
    fun messagePushesPostNotificationsWhoseTapsReachTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val group = CallPeer.group(phone, "Weekend", friend)
        TestAccounts.signIn(phone)

        push("type" to "chat_message", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!,
            "sender_name" to friend.username!!, "content" to "See you at five", "message_id" to UUID.randomUUID().toString())
        var chat: Intent? = null
        waitFor("the chat notification") { chat = tapOf { it.shortcutId == "chat_${friend.userId}" }; chat != null }
        assertEquals(friend.userId, chat!!.getStringExtra("navigate_to_chat"))

        push("type" to "group_message", "recipient_id" to phone.userId!!, "sender_id" to friend.userId!!, "group_id" to group,
            "group_name" to "Weekend", "sender_name" to friend.username!!, "content" to "Bring snacks")
        assertTrue(taps("${friend.username}: Bring snacks").any { it.getStringExtra("navigate_to_group") == group })
        push("type" to "safe_zone_alert", "sender_id" to friend.userId!!, "title" to "FamSafe: Home", "body" to "${friend.username} arrived at Home")
        assertTrue(taps("${friend.username} arrived at Home").any { it.getBooleanExtra("navigate_to_map", false) })

        ActivityScenario.launch<com.melrelia.messagingapp.MainActivity>(chat)
        compose.waitFor("Direct messages", 20_000)
        compose.waitFor(friend.username!!)
    }

    @Test
    fun aTamperRequestShowsTheGuardianItsPinScreen() {
        TestAccounts.signIn(phone)
        push("type" to "tamper_request", "guardian_id" to phone.userId!!, "pin" to "12345678", "child_name" to "Sam")
        val open = taps("Sam asks to change FamSafe protection. Tap to see your one-time PIN.").single()
        assertEquals(GuardianTamperActivity::class.java.name, open.component?.className)
        assertEquals("12345678", open.getStringExtra("pin"))
    }

    @Test
    fun aSupportReplyForAnotherAccountsTicketOrASignedOutPhoneShowsNothing() {
        val stranger = TestAccounts.register("stranger")
        val ticket = SupportDesk.ticket(stranger, "Not yours")
        val data = mapOf("type" to "support_reply", "ticket_id" to ticket.getString("id"), "message" to "Private")

        TestAccounts.signIn(phone)
        push(*data.toList().toTypedArray())
        SessionManager.clearSession(app)
        push(*data.toList().toTypedArray())

        assertFalse(shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.any { it.tag == SupportNotifications.TAG })
    }
}
