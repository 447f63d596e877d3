/*
 * Runs the admin dashboard through ProfilePhone on the compose rule from phoneRule(). StandIn is
 * started with the admin flag and email, and that email is registered once for the class, so
 * admin() can log in during each test. openDashboard goes through Settings to the Administration
 * screen. openProfileSheet finds a user's row and clicks its "View profile" button. Results are
 * checked through the API, through adminGet against raw admin endpoints, and through OtherPhone,
 * which receives socket events as the affected user.
 */
package com.melrelia.messagingapp.profile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.AuthRequest
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The admin dashboard and its profile sheet, against a stand-in of its own started with an admin account. */
@RunWith(RobolectricTestRunner::class)
class AdminDashboardTest {
    @get:Rule
    val compose = phoneRule()
    /**
     * Wraps the same compose rule and is closed after every test.
     */
    private val phone = ProfilePhone(compose)

    companion object {
        private const val ADMIN_EMAIL = "profile-admin@example.test"

        @JvmStatic
        @BeforeClass
        fun adminStandIn() {
            // The same email is passed with the flag and then registered at once with the shared
            // test password and the name "Admin".
            StandIn.start("--admin", ADMIN_EMAIL)
            runBlocking { TestAccounts.api.register(AuthRequest(ADMIN_EMAIL, TestAccounts.PASSWORD, "Admin")) }
        }
    }

    @After
    fun closePhone() = phone.close()

    /**
     * Logs in afresh in each test, so each test uses its own token.
     */
    private fun admin() = TestAccounts.login(ADMIN_EMAIL)

    /** The admin's phone on the dashboard's Users tab. */
    private fun openDashboard(admin: AuthResponse) {
        phone.open(admin).openSettings()
        phone.tap("User management, global alerts and notices")
        phone.waitFor("Administration")
    }

    /** Opens the profile sheet of [user] from the users list. */
    private fun openProfileSheet(user: AuthResponse) {
        val email = TestAccounts.email(user)
        // The users list is the scrollable that can reach the user's row; the tab row is another.
        phone.until(10_000) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(email)) }.isSuccess }
        }
        // Despite its name, emailTop holds the email's bottom edge. The row's button is the "View
        // profile" whose top lies nearest below it: with the email bottom at 300 and buttons at
        // 120, 340 and 560, the one at 340 is chosen. minBy throws if no button lies below.
        val emailTop = compose.onAllNodesWithText(email).fetchSemanticsNodes().first().boundsInRoot.bottom
        val buttons = compose.onAllNodesWithText("View profile").fetchSemanticsNodes()
        val index = buttons.indices.filter { buttons[it].boundsInRoot.top > emailTop }.minBy { buttons[it].boundsInRoot.top }
        // The index refers to the same node order as the fetch above.
        compose.onAllNodesWithText("View profile")[index].performScrollTo().performClick()
        // The sheet counts as open once the email and the "Banned" switch label both show.
        phone.waitFor(email)
        phone.waitFor("Banned")
    }

    /**
     * A plain OkHttp GET with the admin's bearer header; use closes the response after its body is
     * read as a string.
     */
    private fun adminGet(path: String, admin: AuthResponse): String =
        OkHttpClient().newCall(
            Request.Builder().url(AppConfig.BASE_URL + path).header("Authorization", TestAccounts.bearer(admin)).build()
        ).execute().use { it.body!!.string() }

    /**
     * The profile is read with the admin as viewer, so the admin-only flags can be checked.
     */
    private fun profileOf(user: AuthResponse, viewer: AuthResponse) = runBlocking {
        TestAccounts.api.getUserProfile(AuthApiService.bearer(viewer.token), user.userId!!).body()!!
    }

    @Test
    fun anAdminMutesAndBansAUserWhosePhoneIsTold() {
        val admin = admin()
        val user = TestAccounts.register("member")
        // OtherPhone listens as the user for the ban and status events, and use closes it at the
        // end of the block.
        OtherPhone(user, "account:banned", "account:status_change").use { userPhone ->
            openDashboard(admin)
            openProfileSheet(user)
            phone.tap("Muted")
            // Waits until the server reports the mute before the next switch is tapped.
            phone.until(10_000) { profileOf(user, admin).is_muted }
            phone.tap("Banned")
            // next must return a payload for the ban event, showing the user's phone was told.
            assertNotNull(userPhone.next("account:banned"))
            assertTrue(profileOf(user, admin).is_banned)
        }
        // The ban ends the user's sign-in too.
        val login = runBlocking { TestAccounts.api.login(AuthRequest(TestAccounts.email(user), TestAccounts.PASSWORD)) }
        // 403 shows the banned account's login is refused.
        assertEquals(403, login.code())
    }

    @Test
    fun anAdminStopsHistoryRelabelsAndAlertsAContactFromTheSheet() {
        val admin = admin()
        val user = TestAccounts.register("friend")
        runBlocking {
            // The admin creates a FRIEND invitation and the user redeems it, which links the two
            // as friends; the sheet shows this as "Relation: friend".
            val invite = TestAccounts.invitations.create(TestAccounts.bearer(admin), mapOf("type" to "FRIEND")).body()!!
            TestAccounts.invitations.redeem(TestAccounts.bearer(user), mapOf("token" to invite.token))
        }
        openDashboard(admin)
        openProfileSheet(user)
        phone.waitFor("Relation: friend")
        phone.tap("Store location history")
        // Comparing with false also keeps polling while the field is null.
        phone.until(10_000) { profileOf(user, admin).store_location_history == false }

        phone.tap("Edit permissions")
        phone.tap("Family")
        phone.tap("Save")
        phone.waitFor("Relation: family")
        // The toast follows the contacts refresh that comes after the saved relation.
        phone.until { ShadowToast.getTextOfLatestToast() == "Permissions saved" }

        phone.tap("Send SOS")
        phone.field("Alert Message").performTextReplacement("Check on your child")
        phone.tap("Send")
        // Without an argument, until uses ProfilePhone's default timeout. The admin alerts list
        // must contain a "broadcast" entry with the typed message.
        phone.until {
            val alerts = JSONArray(adminGet("api/admin/alerts", admin))
            (0 until alerts.length()).any {
                alerts.getJSONObject(it).let { a -> a.optString("kind") == "broadcast" && a.optString("message") == "Check on your child" }
            }
        }
    }

    @Test
    fun monitoringWithoutAFamilyLinkIsRefusedAndTheDialogStays() {
        val admin = admin()
        val user = TestAccounts.register("stranger")
        runBlocking {
            val invite = TestAccounts.invitations.create(TestAccounts.bearer(admin), mapOf("type" to "FRIEND")).body()!!
            TestAccounts.invitations.redeem(TestAccounts.bearer(user), mapOf("token" to invite.token))
        }
        openDashboard(admin)
        openProfileSheet(user)
        phone.tap("Edit permissions")
        // The switch beside the "Can monitor" label.
        compose.onNode(isToggleable() and hasAnyAncestor(hasAnyDescendant(hasText("Can monitor")))).performClick()
        phone.tap("Save")
        // The two accounts share only a friend link, and the server's 403 appears in the error
        // text.
        phone.waitFor("Could not save permissions (403). Please try again.")
        // The permissions dialog is still on screen after the refusal.
        assertTrue(phone.shows("Permissions"))
    }

    @Test
    fun theAlarmNoticeAndBannerReachTheOtherPhones() {
        val admin = admin()
        val user = TestAccounts.register("listener")
        OtherPhone(user, "notice:update").use { userPhone ->
            openDashboard(admin)
            phone.tap("Notices")
            phone.field("Institutional announcement text").performTextReplacement("Storm tonight")
            phone.tap("Red Alert Style")
            // next returns the following event payload, cast to JSONObject; its message must be
            // the text just published.
            assertEquals("Storm tonight", (userPhone.next("notice:update") as JSONObject).getString("message"))
            phone.field("Institutional announcement text").performTextReplacement("Roads closed")
            phone.tap("Publish Banner")
            assertEquals("Roads closed", (userPhone.next("notice:update") as JSONObject).getString("message"))
        }
        // Runs after OtherPhone is closed, on the admin's phone only.
        phone.tap("Alerts")
        phone.field("Alert Title (e.g. Critical Message)").performTextReplacement("Evacuate")
        phone.field("Critical Alert Message...").performTextReplacement("Leave the building now")
        phone.tap("SOUND EMERGENCY ALARM")
        // The alert must reach the server with kind "alert" and the same title and message.
        phone.until(10_000) {
            val alerts = JSONArray(adminGet("api/admin/alerts", admin))
            (0 until alerts.length()).map { alerts.getJSONObject(it) }
                .any { it.optString("kind") == "alert" && it.optString("title") == "Evacuate" && it.optString("message") == "Leave the building now" }
        }
        // The sent alarm clears its form for the next one.
        phone.until(5_000) { !phone.shows("Evacuate") }
    }

    @Test
    fun anAlarmWithoutATitleIsNotSent() {
        val admin = admin()
        openDashboard(admin)
        phone.tap("Alerts")
        phone.field("Critical Alert Message...").performTextReplacement("No title")
        phone.tap("SOUND EMERGENCY ALARM")
        // Lets the UI settle, then reads the server once; a stored alert with this message would
        // fail the test.
        compose.waitForIdle()
        val alerts = JSONArray(adminGet("api/admin/alerts", admin))
        assertFalse((0 until alerts.length()).any { alerts.getJSONObject(it).optString("message") == "No title" })
    }
}
