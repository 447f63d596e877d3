/*
 * Walks the family and invitation screens through ProfilePhone. Invitations are created in one of
 * two ways: in the UI, where the link is captured from the share chooser and its token redeemed
 * over the API as the other account, or over the API, with the link then opened on the phone. Each
 * change is confirmed by polling contactsOf on the relevant account for paired_family,
 * adult_family or sharing_state. Other tests check the acceptance dialog texts, an unknown token,
 * and a pasted link that is not an invitation.
 */
package com.melrelia.messagingapp.profile

import android.content.Intent
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.utils.InvitationLinks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performTextReplacement

@RunWith(RobolectricTestRunner::class)
class FamilyInvitationsTest {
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

    private fun contactsOf(account: AuthResponse) = runBlocking {
        TestAccounts.invitations.contacts(TestAccounts.bearer(account)).body().orEmpty()
    }

    /** Shares the shown invitation and returns the link the share sheet was given. */
    private fun sharedLink(): String {
        phone.tap("Share link")
        var shared: String? = null
        // The block runs on the activity and sets shared. The next started activity is the
        // chooser, whose EXTRA_INTENT wraps the send intent carrying the link as EXTRA_TEXT.
        // checkNotNull throws if either is missing.
        phone.scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)
        }
        return checkNotNull(shared)
    }

    private fun openFamily(account: AuthResponse) {
        phone.open(account).openSettings()
        phone.tap("Family, invitations & sharing")
        phone.waitFor("Invite your circle")
    }

    @Test
    fun aGuardianInvitesConfirmsAndRemovesAChild() {
        val guardian = TestAccounts.register("guardian")
        val child = TestAccounts.register("child")
        openFamily(guardian)
        phone.tap("Add Family → Add Child")
        // Child invitations are shown as expiring in 15 minutes.
        phone.waitFor("Add child · expires in 15 minutes")
        val link = sharedLink()
        // The child's phone accepts the shared link.
        val token = checkNotNull(InvitationLinks.tokenFromLink(link))
        // check throws IllegalStateException if the redemption is not successful.
        runBlocking { check(TestAccounts.invitations.redeem(TestAccounts.bearer(child), mapOf("token" to token)).isSuccessful) }

        // Refresh loads the child's acceptance, so the confirm button appears.
        phone.tap("Refresh")
        phone.tap("Confirm this child")
        // Done once the guardian's contact entry for the child is a paired family link.
        phone.until(10_000) { contactsOf(guardian).any { it.id == child.userId && it.paired_family } }
        phone.waitFor("Supervised family")

        // Opens the child's card by username.
        phone.tap(child.username!!)
        phone.tap("Remove family access")
        phone.until(10_000) { contactsOf(guardian).none { it.id == child.userId && it.paired_family } }
    }

    @Test
    fun aGuardianApprovesASecondGuardianThenReportsTheLinkUnsafe() {
        // The first account of the pair is the existing guardian; the second is the child.
        val (guardian, child) = TestAccounts.family()
        val second = TestAccounts.register("second")
        // A second guardian invites the child, who accepts, and confirms; the first guardian must approve.
        runBlocking {
            val invite = TestAccounts.invitations.create(TestAccounts.bearer(second), mapOf("type" to "FAMILY_CHILD")).body()!!
            check(TestAccounts.invitations.redeem(TestAccounts.bearer(child), mapOf("token" to invite.token)).isSuccessful)
            // The second guardian confirms the child; the link is then paired only after the first
            // guardian approves.
            check(TestAccounts.invitations.confirmParent(TestAccounts.bearer(second), invite.id).isSuccessful)
        }
        openFamily(guardian)
        phone.tap("Approve this additional guardian")
        // Checked on the second guardian's contacts, since that is the link being approved.
        phone.until { contactsOf(second).any { it.id == child.userId && it.paired_family } }
        // The approval reloads the list; the child's card is opened after that.
        phone.until { !phone.shows("Pending family confirmations") }

        // The child's card among the connections (its name also stands in the parent-sharing list).
        phone.tap("Supervised family")
        phone.tap("Report unsafe connection and stop access")
        // Reporting the link removes the paired family link from the first guardian's contacts.
        phone.until { contactsOf(guardian).none { it.id == child.userId && it.paired_family } }
    }

    @Test
    fun anAdultJoinsByTheSharedLinkAndTheConnectionIsLeft() {
        val me = TestAccounts.register("grandchild")
        val adult = TestAccounts.register("grandparent")
        openFamily(me)
        phone.tap("Add adult family / grandparent")
        // Adult invitations are shown with no supervision and a 24-hour expiry.
        phone.waitFor("Adult family · no supervision · expires in 24 hours")
        val token = checkNotNull(InvitationLinks.tokenFromLink(sharedLink()))
        runBlocking { check(TestAccounts.invitations.redeem(TestAccounts.bearer(adult), mapOf("token" to token)).isSuccessful) }
        // Checked from the adult's side once the redemption has linked them.
        phone.until { contactsOf(adult).any { it.id == me.userId && it.adult_family } }

        phone.tap("Refresh")
        phone.tap("Adult family · no supervision")
        phone.tap("Leave adult family connection")
        phone.until { contactsOf(adult).none { it.id == me.userId && it.adult_family } }
    }

    @Test
    fun anInvitationLinkOpensTheAcceptanceDialogOnTheChildsPhone() {
        val guardian = TestAccounts.register("inviter")
        val child = TestAccounts.register("invited")
        val invite = runBlocking {
            TestAccounts.invitations.create(TestAccounts.bearer(guardian), mapOf("type" to "FAMILY_CHILD")).body()!!
        }
        // Opens the app with the invitation link, as if the link were tapped on the child's phone.
        phone.open(child, InvitationLinks.link(invite.token))
        phone.waitFor("Join supervised family")
        phone.tap("Accept and go to login")
        phone.waitFor("Invitation successfully accepted.")
        val pending = runBlocking { TestAccounts.invitations.pending(TestAccounts.bearer(guardian)).body().orEmpty() }
        // After the child accepts, the guardian's pending invitation reads "confirming".
        assertEquals("confirming", pending.single { it.id == invite.id }.state)
    }

    @Test
    fun acceptingAFriendInvitationSaysAFriendWasAdded() {
        val inviter = TestAccounts.register("pal")
        val me = TestAccounts.register("newpal")
        val invite = runBlocking {
            TestAccounts.invitations.create(TestAccounts.bearer(inviter), mapOf("type" to "FRIEND")).body()!!
        }
        phone.open(me, InvitationLinks.link(invite.token))
        phone.waitFor("${inviter.username} wants to add you as a friend. Chat is available; live location sharing starts off.")
        phone.tap("Accept invitation")
        phone.waitFor("This person is now your friend.")
    }

    @Test
    fun anUnavailableInvitationCannotBeAccepted() {
        val account = TestAccounts.register("late")
        // A token that was never created.
        phone.open(account, InvitationLinks.link("no-such-token"))
        phone.waitFor("This invitation is unavailable or expired.")
        phone.tap("Not now")
        // Once the dialog is dismissed, its "Not now" button is gone.
        phone.until(5_000) { !phone.shows("Not now") }
    }

    @Test
    fun aFriendSharesAndStopsLocationAndIsRemovedLeavingTheOtherCardsClosed() {
        val me = TestAccounts.register("sharer")
        val friend = TestAccounts.register("viewer")
        val next = TestAccounts.register("neighbour")
        runBlocking {
            listOf(friend, next).forEach {
                val invite = TestAccounts.invitations.create(TestAccounts.bearer(it), mapOf("type" to "FRIEND")).body()!!
                TestAccounts.invitations.redeem(TestAccounts.bearer(me), mapOf("token" to invite.token))
            }
        }
        openFamily(me)
        phone.tap(friend.username!!)
        phone.tap("Share / renew my location · 1 hour")
        // single fails unless exactly one contact has the friend's id.
        phone.until(10_000) { contactsOf(me).single { it.id == friend.userId }.sharing_state == "active" }
        phone.tap("Stop")
        phone.until(10_000) { contactsOf(me).single { it.id == friend.userId }.sharing_state == "revoked" }
        phone.tap("Remove friend")
        phone.until(10_000) { contactsOf(me).none { it.id == friend.userId } }
        // The next connection's card, now first in the list, stays closed.
        phone.until { !phone.shows(friend.username!!) && phone.shows(next.username!!) }
        assertFalse(phone.shows("Remove friend"))
    }

    @Test
    fun aPastedLinkThatIsNotAnInvitationIsRefused() {
        openFamily(TestAccounts.register("paster"))
        // A link that is not in the app's invitation form.
        phone.field("Invitation link").performTextReplacement("https://example.test/invite/abc")
        phone.tap("Review invitation")
        phone.waitFor("A current FamSafe invitation link is required.")
        // No acceptance dialog is opened for the refused link.
        assertFalse(phone.shows("Not now"))
    }
}
