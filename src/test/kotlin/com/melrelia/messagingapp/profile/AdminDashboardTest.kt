package com.melrelia.messagingapp.profile

import androidx.compose.ui.test.hasScrollToNodeAction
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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The admin dashboard, against a stand-in of its own started with an admin account. */
@RunWith(RobolectricTestRunner::class)
class AdminDashboardTest {
    @get:Rule
    val compose = phoneRule()
    private val phone = ProfilePhone(compose)

    companion object {
        private const val ADMIN_EMAIL = "profile-admin@example.test"
        private var server: Process? = null

        @JvmStatic
        @BeforeClass
        fun adminStandIn() {
            val port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder("node", "stubs/server/server.js", port.toString(), "--admin", ADMIN_EMAIL)
                .redirectErrorStream(true)
                .redirectOutput(File("target/standin-admin.log"))
                .start()
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "admin stand-in did not start; see target/standin-admin.log" }
                Thread.sleep(100)
            }
            System.setProperty("famsafe.api.base", "http://127.0.0.1:$port/")
            runBlocking { TestAccounts.api.register(AuthRequest(ADMIN_EMAIL, TestAccounts.PASSWORD, "Admin")) }
        }

        @JvmStatic
        @AfterClass
        fun stopAdminStandIn() {
            server?.destroy()
            StandIn.start()
        }
    }

    private fun admin() = TestAccounts.login(ADMIN_EMAIL)

    /** The admin's phone on the dashboard's Users tab. */
    private fun openDashboard(admin: AuthResponse) {
        phone.open(admin).openSettings()
        phone.tap("User management, global alerts and notices")
        phone.waitFor("Administration")
    }

    /** Opens the profile sheet of [user], the newest account and so the last row of the users list. */
    private fun openProfileSheet(user: AuthResponse) {
        val email = TestAccounts.email(user)
        // The users list is the scrollable that can reach the user's row; the tab row is another.
        compose.waitUntil(10_000) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(email)) }.isSuccess }
        }
        val buttons = compose.onAllNodesWithText("View profile").fetchSemanticsNodes()
        val index = buttons.indices.maxBy { buttons[it].boundsInRoot.top }
        compose.onAllNodesWithText("View profile")[index].performScrollTo().performClick()
        phone.waitFor("Banned")
    }

    private fun profileOf(user: AuthResponse, viewer: AuthResponse) = runBlocking {
        TestAccounts.api.getUserProfile(AuthApiService.bearer(viewer.token), user.userId!!).body()!!
    }

    private fun adminGet(path: String, admin: AuthResponse): String =
        OkHttpClient().newCall(
            Request.Builder().url(AppConfig.BASE_URL + path).header("Authorization", TestAccounts.bearer(admin)).build()
        ).execute().use { it.body!!.string() }

    @Test
    fun anAdminMutesAndBansAUserWhosePhoneIsTold() {
        val admin = admin()
        val user = TestAccounts.register("member")
        OtherPhone(user, "account:banned").use { userPhone ->
            openDashboard(admin)
            openProfileSheet(user)
            phone.tap("Muted")
            compose.waitUntil(10_000) { profileOf(user, admin).is_muted }
            phone.tap("Banned")
            assertNotNull(userPhone.next("account:banned"))
            assertTrue(profileOf(user, admin).is_banned)
        }
        // The ban ends the user's sign-in too.
        val login = runBlocking { TestAccounts.api.login(AuthRequest(TestAccounts.email(user), TestAccounts.PASSWORD)) }
        assertEquals(403, login.code())
    }

    @Test
    fun anAlarmWithoutATitleIsNotSent() {
        val admin = admin()
        openDashboard(admin)
        phone.tap("Alerts")
        phone.field("Critical Alert Message...").performTextReplacement("No title")
        phone.tap("SOUND EMERGENCY ALARM")
        compose.waitForIdle()
        val alerts = JSONArray(adminGet("api/admin/alerts", admin))
        assertFalse((0 until alerts.length()).any { alerts.getJSONObject(it).optString("message") == "No title" })
    }

}
