/*
 * Tests the guardian's side of extra-time requests. A child's request is posted straight to the
 * server, and the guardian's phone must turn it into a notification. The notification's actions,
 * the ExtraTimeApprovalActivity that "More options" starts, and the Controls tab's extra-time
 * settings then decide, resize or revoke the request. childAsks waits for the guardian's socket
 * and then posts; notified finds the posted notification by its title. Action intents are sent
 * directly, as a tap would send them, and the outcome is read back with request(). until idles the
 * main looper and treats any exception as "not yet".
 */
package com.melrelia.messagingapp.controls

import android.app.Application
import android.content.Intent
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.extratime.ExtraTimeApprovalActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** The guardian's phone: a child's extra-time request is notified and decided; settings and revoke. */
@RunWith(RobolectricTestRunner::class)
class ExtraTimeTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            // StandIn starts once per class, before family's construction calls the server.
            StandIn.start()
        }
    }

    /**
     * A fresh family for each test instance, with no usage seeded.
     */
    private val family = ControlsFamily()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { TestAccounts.signIn(family.guardian) }

    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) {
        // The main looper is idled on every round because socket events and notification posting
        // run as posted work.
        ShadowLooper.idleMainLooper()
        // runCatching makes JSON lookups that throw, for fields not written yet, count as false
        // instead of failing the test.
        runCatching(check).getOrDefault(false)
    }

    private fun childAsks(minutes: Int): String {
        // The request is posted only once SocketManager is connected as the guardian. This way the
        // phone is listening when the server announces the request.
        until { SocketManager.currentUserId == family.guardian.userId && SocketManager.socket?.connected() == true }
        // A random client_request_id makes each call a new request. The body is posted as the
        // child, and the returned id identifies the request in later reads.
        val body = JSONObject().put("client_request_id", UUID.randomUUID().toString()).put("kind", "app")
            .put("minutes", minutes).put("reason", "homework")
            .put("target", JSONObject().put("package", "com.example.game").put("label", "Game"))
        return family.json(family.child, "POST", "api/extra-time/requests", body).getString("id")
    }

    /**
     * Reads the request's current state from the server as the guardian.
     */
    private fun request(id: String) = family.json(family.guardian, "GET", "api/extra-time/requests/$id")

    /**
     * Lists every notification posted to the shadowed NotificationManager, including ones already
     * resolved.
     */
    private fun notifications() = shadowOf(TestAccounts.context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds the notification title, for example "<username> asks for 15 more minutes" for a
     * request of 15 minutes.
     */
    private fun asked(minutes: Int) = "${family.child.username} asks for $minutes more minutes"

    /** The request's notification, once the guardian's phone has posted it. */
    private fun notified(minutes: Int): android.app.Notification {
        // "android.title" is the extras key under which a notification's title is stored. Matching
        // on the minutes keeps two pending requests apart, as in the 15 and 45 minute test.
        until { notifications().any { it.extras.getCharSequence("android.title")?.toString() == asked(minutes) } }
        // The same match is repeated to return the notification once the wait has seen it.
        return notifications().first { it.extras.getCharSequence("android.title")?.toString() == asked(minutes) }
    }

    /**
     * Reads each notification's "android.text" extra; the entry is null where a notification has
     * no text.
     */
    private fun shownText() = notifications().map { it.extras.getCharSequence("android.text")?.toString() }

    @Test
    fun guardianIsNotifiedAndApprovesFromTheNotification() {
        val id = childAsks(15)
        // Sending the action's PendingIntent stands for the guardian tapping Approve; nothing in
        // the app's UI is touched.
        notified(15).actions.first { it.title == "Approve" }.actionIntent.send()
        until { request(id).getString("state") == "approved" }
        // The grant is read as the child; its first grant carries the 15 minutes asked for.
        val grants = family.json(family.child, "GET", "api/extra-time/mine").getJSONArray("grants")
        assertEquals(15, grants.getJSONObject(0).getInt("minutes"))
    }

    @Test
    fun guardianDeclinesFromTheNotification() {
        val id = childAsks(10)
        notified(10).actions.first { it.title == "Decline" }.actionIntent.send()
        until { request(id).getString("state") == "declined" }
        // Either wording is accepted for the resolved notification's text.
        until { shownText().any { it == "Declined" || it == "${family.guardian.username} declined" } }
        // After declining, the child holds no grant at all.
        assertEquals(0, family.json(family.child, "GET", "api/extra-time/mine").getJSONArray("grants").length())
    }

    @Test
    fun anAnswerGivenElsewhereResolvesTheNotificationAndALateTapGetsTheServersMessage() {
        // The notification is kept before the request is declined over the API, so its Approve
        // action is stale by the time it is tapped.
        val id = childAsks(5)
        val notification = notified(5)
        family.call(family.guardian, "POST", "api/extra-time/requests/$id/decide",
            JSONObject().put("decision", "decline").put("decision_key", UUID.randomUUID().toString()))
        // The other guardian's answer reaches this phone and resolves its notification.
        until { "${family.guardian.username} declined" in shownText() }
        // A late tap on the stale Approve action still reaches the server, which refuses it.
        notification.actions.first { it.title == "Approve" }.actionIntent.send()
        // The server's refusal reaches the guardian as the notification text "Request is
        // declined".
        until { shownText().any { it == "Request is declined" } }
        // The late tap did not change the declined state.
        assertEquals("declined", request(id).getString("state"))
    }

    /** Taps the request's "More options": the approval screen's intent it starts. */
    private fun moreOptions(minutes: Int): Intent {
        // The action is sent, and the intent it made the app start is returned, without opening
        // the screen yet.
        notified(minutes).actions.first { it.title == "More options" }.actionIntent.send()
        return startedApprovalScreen()
    }

    /**
     * nextStartedActivity pops one started intent per call and returns null once none remain,
     * which ends the sequence. Other started activities are consumed and skipped. first() throws
     * if no approval-screen intent was started.
     */
    private fun startedApprovalScreen(): Intent = generateSequence { shadowOf(TestAccounts.context as Application).nextStartedActivity }
        .first { it.component?.className == ExtraTimeApprovalActivity::class.java.name }

    /** Opens the approval screen [intent] starts. */
    private fun approvalScreen(intent: Intent): ActivityController<ExtraTimeApprovalActivity> =
        // Held for the test's length, as the system holds a started activity.
        Robolectric.buildActivity(ExtraTimeApprovalActivity::class.java, intent).setup()

    /** Taps the request's "More options" and opens the approval screen it starts. */
    private fun approvalScreen(minutes: Int) = approvalScreen(moreOptions(minutes))

    /** Waits for the open screen to offer [minutes], approves, and waits for the server to grant them. */
    private fun approvesTheOffered(id: String, minutes: Int) {
        // The button label "Approve N min" shows that the screen's default offer equals the
        // requested length.
        until { compose.onAllNodesWithText("Approve $minutes min").fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the approve button into view before the click.
        compose.onNodeWithTag("extra_time_approve").performScrollTo().performClick()
        // optInt returns 0 until approved_minutes is written, so the wait ends only at the
        // expected length.
        until { request(id).optInt("approved_minutes") == minutes }
    }

    @Test
    fun moreOptionsOpensTheApprovalScreenWhereTheGuardianPicksTheLength() {
        val id = childAsks(15)
        val screen = approvalScreen(15)
        // Limiting matches to descendants of the approval sheet keeps "30 min" from matching text
        // elsewhere on screen.
        val sheet = hasAnyAncestor(hasTestTag("extra_time_approval"))
        until { compose.onAllNodes(hasText("30 min") and sheet).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("30 min") and sheet).performClick()
        compose.onNodeWithTag("extra_time_approve").performScrollTo().performClick()
        // The request asked for 15 minutes, but the guardian picked 30, and the server records 30.
        until { request(id).optInt("approved_minutes") == 30 }
        until { compose.onAllNodes(hasText("Approved by ${family.guardian.username}", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The screen is paused once the result has been checked.
        screen.pause()
    }

    @Test
    fun theApprovalScreenOffersTheRequestedLengthWithinTheChildsOwnMaximum() {
        // The child's maximum is raised to 120 before asking for 90, so 90 is within it and
        // offered unchanged.
        family.call(family.guardian, "PUT", "api/users/${family.childId}/extra-time/settings", JSONObject().put("max_minutes", 120))
        val id = childAsks(90)
        val screen = approvalScreen(90)
        approvesTheOffered(id, 90)
        screen.pause()
    }

    @Test
    fun anotherRequestsMoreOptionsOnTheOpenApprovalScreenShowsThatRequest() {
        // The first request's id is not needed; only its open screen matters here.
        childAsks(15)
        val screen = approvalScreen(15)
        until { compose.onAllNodesWithText("Approve 15 min").fetchSemanticsNodes().isNotEmpty() }
        val id = childAsks(45)
        // The second request's "More options" intent is delivered to the already open screen as a
        // new intent.
        screen.newIntent(moreOptions(45))
        // The open screen closes and the system starts the new request's screen.
        val reopened = approvalScreen(startedApprovalScreen())
        // The old screen finishes in response, and the system's next start opens the second
        // request.
        assertTrue(screen.get().isFinishing)
        // The finishing screen is driven through the rest of its lifecycle before the test
        // approves on the reopened one.
        screen.pause().stop().destroy()
        // The 45 minutes are approved on the reopened screen for the second request's id.
        approvesTheOffered(id, 45)
        reopened.pause()
    }

    @Test
    fun guardianChangesTheSettingsAndEndsAGrantEarly() {
        val id = childAsks(15)
        // The request is approved over the API, so the test starts with a live grant whose id tags
        // its revoke button.
        family.call(family.guardian, "POST", "api/extra-time/requests/$id/decide",
            JSONObject().put("decision", "approve").put("decision_key", UUID.randomUUID().toString()))
        val grant = request(id).getJSONObject("grant").getString("id")
        compose.onNodeWithText("Controls").performClick()
        // A local helper that scrolls to a node by test tag rather than by text.
        fun scrollTo(tag: String) = compose.waitUntil(15_000) {
            runCatching { compose.onNodeWithTag("controls_screen").performScrollToNode(hasTestTag(tag)) }.isSuccess
        }
        // The Screen time header is scrolled to by text and clicked to show the extra-time
        // controls.
        compose.waitUntil(15_000) {
            runCatching { compose.onNodeWithTag("controls_screen").performScrollToNode(hasText("Screen time")) }.isSuccess
        }
        compose.onNodeWithText("Screen time").performClick()
        scrollTo("extra_time_max")
        // performTextReplacement replaces the field's current value rather than appending to it.
        compose.onNodeWithTag("extra_time_max").performTextReplacement("45")
        // Only the Save inside the guardian_extra_time container is clicked, since other sections
        // have their own Save.
        compose.onNode(hasText("Save") and hasAnyAncestor(hasTestTag("guardian_extra_time"))).performClick()
        // The settings endpoint must report the new maximum of 45 minutes.
        until { family.json(family.guardian, "GET", "api/users/${family.childId}/extra-time").getJSONObject("settings").getInt("max_minutes") == 45 }

        scrollTo("extra_time_revoke_$grant")
        // The revoke button's tag carries the grant id, so only this grant is ended.
        compose.onNodeWithTag("extra_time_revoke_$grant").performClick()
        // The revoke is polled on the server first, then in the UI below.
        until { request(id).getJSONObject("grant").getString("state") == "revoked" }
        until { compose.onAllNodes(hasText("Extra time ended", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
