package com.melrelia.messagingapp.profile

import android.content.Intent
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.utils.InvitationLinks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        phone.waitFor("Add child · expires in 15 minutes")
        phone.tap("Share link")
        val link = phone.scenario.let { scenario ->
            var shared: String? = null
            scenario.onActivity {
                val chooser = shadowOf(it).nextStartedActivity
                shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)
            }
            checkNotNull(shared)
        }
        // The child's phone accepts the shared link.
        val token = checkNotNull(InvitationLinks.tokenFromLink(link))
        runBlocking { check(TestAccounts.invitations.redeem(TestAccounts.bearer(child), mapOf("token" to token)).isSuccessful) }

        phone.tap("Refresh")
        phone.tap("Confirm this child")
        compose.waitUntil(10_000) { contactsOf(guardian).any { it.id == child.userId && it.paired_family } }
        phone.waitFor("Supervised family")

        phone.tap(child.username!!)
        phone.tap("Remove family access")
        compose.waitUntil(10_000) { contactsOf(guardian).none { it.id == child.userId && it.paired_family } }
    }

    @Test
    fun anInvitationLinkOpensTheAcceptanceDialogOnTheChildsPhone() {
        val guardian = TestAccounts.register("inviter")
        val child = TestAccounts.register("invited")
        val invite = runBlocking {
            TestAccounts.invitations.create(TestAccounts.bearer(guardian), mapOf("type" to "FAMILY_CHILD")).body()!!
        }
        phone.open(child, InvitationLinks.link(invite.token))
        phone.waitFor("Join supervised family")
        phone.tap("Accept and go to login")
        phone.waitFor("Invitation successfully accepted.")
        val pending = runBlocking { TestAccounts.invitations.pending(TestAccounts.bearer(guardian)).body().orEmpty() }
        assertEquals("confirming", pending.single { it.id == invite.id }.state)
    }

    @Test
    fun anUnavailableInvitationCannotBeAccepted() {
        val account = TestAccounts.register("late")
        phone.open(account, InvitationLinks.link("no-such-token"))
        phone.waitFor("This invitation is unavailable or expired.")
        phone.tap("Not now")
        compose.waitUntil(5_000) { !phone.shows("Not now") }
    }

    @Test
    fun aFriendSharesAndStopsLocationAndIsRemoved() {
        val me = TestAccounts.register("sharer")
        val friend = TestAccounts.register("viewer")
        runBlocking {
            val invite = TestAccounts.invitations.create(TestAccounts.bearer(friend), mapOf("type" to "FRIEND")).body()!!
            TestAccounts.invitations.redeem(TestAccounts.bearer(me), mapOf("token" to invite.token))
        }
        openFamily(me)
        phone.tap(friend.username!!)
        phone.tap("Share / renew my location · 1 hour")
        compose.waitUntil(10_000) { contactsOf(me).single { it.id == friend.userId }.sharing_state == "active" }
        phone.tap("Stop")
        compose.waitUntil(10_000) { contactsOf(me).single { it.id == friend.userId }.sharing_state == "revoked" }
        phone.tap("Remove friend")
        compose.waitUntil(10_000) { contactsOf(me).none { it.id == friend.userId } }
    }

    @Test
    fun aPastedLinkThatIsNotAnInvitationIsRefused() {
        openFamily(TestAccounts.register("paster"))
        phone.field("Invitation link").performTextReplacement("https://example.test/invite/abc")
        phone.tap("Review invitation")
        phone.waitFor("A current FamSafe invitation link is required.")
        assertFalse(phone.shows("Not now"))
    }
}
