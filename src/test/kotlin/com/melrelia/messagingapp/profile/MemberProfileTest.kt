/*
 * Drives the app as a signed-in member to check that a friend's profile, opened from the
 * conversation header, shows the friend's QR caption and user ID but no Edit tab. The server that
 * StandIn starts is brought up once per class, before any account is registered. Each test
 * registers accounts, links them through an invitation, opens MainActivity through ProfilePhone
 * and taps by visible text. The phone is closed after each test.
 */
package com.melrelia.messagingapp.profile

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemberProfileTest {
    @get:Rule
    val compose = phoneRule()
    private val phone = ProfilePhone(compose)

    @After
    fun closePhone() = phone.close()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Test
    fun theConversationHeaderOpensTheMembersProfile() {
        val me = TestAccounts.register("viewer")
        val friend = TestAccounts.register("member")
        // The viewer creates the invitation and the member redeems it, which links the two so the
        // member shows up in Chats; the non-null assertion fails the test if creation returns no
        // body.
        runBlocking {
            val invite = TestAccounts.invitations.create(TestAccounts.bearer(me), mapOf("type" to "FRIEND")).body()!!
            TestAccounts.invitations.redeem(TestAccounts.bearer(friend), mapOf("token" to invite.token))
        }
        phone.open(me)
        phone.tap("Chats")
        // The friend's username, shown as a row in Chats, opens that conversation; the username
        // must be non-null.
        phone.tap(friend.username!!)
        phone.tap("Profile")
        phone.waitFor("Scan to connect with ${friend.username}")
        phone.waitFor("User ID: ${friend.userId}")
        // Another member's profile is read-only: no Edit tab.
        assertFalse(phone.shows("Edit"))
        phone.tap("Live Location")
        phone.waitFor("Scan to connect with ${friend.username}")

        // System back returns to Overview, and from there to the conversation.
        repeat(2) { phone.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        phone.until { !phone.shows("Scan to connect with ${friend.username}") }
    }
}
