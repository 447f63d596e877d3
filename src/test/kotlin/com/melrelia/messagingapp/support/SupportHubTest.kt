/*
 * Exercises the support screens reached from Settings, and the support_reply push, end to end
 * against the server. The first test seeds FAQs and filters them by search. It then opens a
 * ticket, receives a staff reply on screen, answers it, and resolves and reopens it. The second
 * test creates and answers a ticket over REST, then checks the notification a reply push posts and
 * the thread its tap opens. Every test runs on a tall 360 by 1200 dp screen.
 */
package com.melrelia.messagingapp.support

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import com.melrelia.messagingapp.support.SupportDesk.field
import com.melrelia.messagingapp.support.SupportDesk.shows
import com.melrelia.messagingapp.support.SupportDesk.tap
import com.melrelia.messagingapp.support.SupportDesk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class SupportHubTest {
    /**
     * Registered at instance creation, which comes after the BeforeClass hook has started the
     * server.
     */
    private val phone = TestAccounts.register("phone")
    private val context: Context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * Each push goes to a newly created service instance.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(data).build())

    /**
     * Only notifications posted under SupportNotifications.TAG count, so other notifications
     * cannot change the result.
     */
    private fun supportNotifications() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications
            .filter { it.tag == SupportNotifications.TAG }

    @Test
    fun aTicketIsAnsweredLiveRepliedToResolvedAndReopenedFromTheSettingsTab() {
        SupportDesk.faqs("How do I reset my password?", "Why is my map empty?")
        TestAccounts.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Settings")
        compose.tap("Help & support")

        compose.field("Search help articles").performTextInput("password")
        // Search filters as the text is typed: the password question stays and the map question
        // disappears.
        compose.waitUntil(10_000) { compose.shows("How do I reset my password?") && !compose.shows("Why is my map empty?") }

        compose.tap("Contact support")
        compose.field("Subject").performTextInput("Cannot sign in")
        compose.field("How can we help?").performTextInput("The code never arrives")
        compose.tap("Send to support")
        // Mark as resolved appearing shows that the new ticket's thread is open.
        compose.waitFor("Mark as resolved")
        // single() requires the store to hold exactly this one ticket.
        val ticketId = SupportStore.state.value.tickets.single().id

        SupportDesk.staffReply(ticketId, "We sent a new code")
        // The staff reply appears on the open thread without any user action.
        compose.waitFor("We sent a new code")

        compose.field("Write a reply").performTextInput("It worked, thanks")
        // The send button is found by its content description.
        compose.onNodeWithContentDescription("Send reply").performClick()
        compose.waitFor("It worked, thanks")

        compose.tap("Mark as resolved")
        // Resolving swaps in Reopen ticket, and reopening brings Mark as resolved back.
        compose.tap("Reopen ticket")
        compose.waitFor("Mark as resolved")
    }

    @Test
    fun aReplyPushNamesTheTicketAndItsTapOpensTheThread() {
        val ticket = SupportDesk.ticket(phone, "Map is empty")
        // The staff reply already exists on the server before the push, so the opened thread can
        // show it.
        SupportDesk.staffReply(ticket.getString("id"), "Turn on location sharing")
        TestAccounts.signIn(phone)

        push(mapOf("type" to "support_reply", "ticket_id" to ticket.getString("id"),
            "ticket_number" to ticket.getLong("ticket_number").toString(), "message" to "Turn on location sharing"))

        // single() requires the push to post exactly one support notification.
        val posted = supportNotifications().single().notification
        // The title is a fixed prefix followed by SupportCatalog's label for the ticket number.
        assertEquals("FamSafe Support · " + SupportCatalog.ticketLabel(ticket.getLong("ticket_number")),
            posted.extras.getString("android.title"))
        // Launching MainActivity with the notification's saved intent reproduces tapping it.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.waitFor("Turn on location sharing")
        // The ticket subject also shows, confirming the right thread opened.
        assertTrue(compose.shows("Map is empty"))
    }
}
