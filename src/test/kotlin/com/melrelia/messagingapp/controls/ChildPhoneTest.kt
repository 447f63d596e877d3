/*
 * Runs the app as the child of a ControlsFamily under Robolectric and checks how guardian controls
 * reach the phone: a manual lock, a bedtime plan that has to wait, app blocking, extra-time
 * requests and grants, and usage upload. The guardian acts through plain REST calls on family. On
 * the phone side, MainActivity is launched before each test, and AppBlockerService,
 * LockScreenService and the block screen are built with Robolectric. All waits go through until(),
 * which steps the main looper between checks. stopBlocker() destroys the services and closes the
 * screens after each test.
 */
package com.melrelia.messagingapp.controls

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.local.ChatDatabase
import com.melrelia.messagingapp.screens.AppBlockedDialogActivity
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.runQueuedWork
import com.melrelia.messagingapp.mainThreadComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import java.util.concurrent.TimeUnit
import com.melrelia.messagingapp.utils.AppBlockManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.Duration
import java.util.UUID

/** The child's phone: the guardian's restrictions, app rules and extra time applied, usage uploaded. */
@RunWith(RobolectricTestRunner::class)
class ChildPhoneTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }

        /**
         * The package the grant test blocks. The other tests pass their own package names.
         */
        const val GAME = "com.example.music"
    }

    /**
     * Declared before compose, so the family exists when the rule's initializer signs its child
     * in.
     */
    private val family = ControlsFamily()

    @get:Rule
    val compose = mainThreadComposeRule().also { TestAccounts.signIn(family.child) }

    private val screens = mutableListOf<AutoCloseable>()

    @Before
    fun openApp() {
        screens += ActivityScenario.launch(MainActivity::class.java)
    }

    private val app get() = TestAccounts.context as Application

    /**
     * Polls [check] for up to [timeout] ms, advancing the main looper 16 ms per poll so posted and
     * delayed work runs. A check that throws counts as false and is simply retried.
     */
    private fun until(timeout: Long = 15_000, check: () -> Boolean) = compose.waitUntil(timeout) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        runCatching(check).getOrDefault(false)
    }

    /**
     * Waits until SocketManager holds the child's ID and a connected socket, so guardian changes
     * pushed by the server can arrive.
     */
    private fun connected() = until { SocketManager.currentUserId == family.childId && SocketManager.socket?.connected() == true }

    /**
     * The child's latest device command as the guardian sees it, or null when the response has no
     * latest object.
     */
    private fun latestCommand() =
        family.json(family.guardian, "GET", "api/users/${family.childId}/device-commands/latest").optJSONObject("latest")

    /**
     * Controllers for every blocker started in the current test.
     */
    private val blockers = mutableListOf<org.robolectric.android.controller.ServiceController<AppBlockerService>>()

    /** The blocker service as the system starts it; stopped after the test, as its process would be. */
    private fun startBlocker() {
        // Created and started with an empty Intent and start ID 1.
        blockers += Robolectric.buildService(AppBlockerService::class.java, Intent()).create().startCommand(0, 1)
    }

    @After
    fun stopBlocker() {
        // Destroys every blocker, then closes every screen. Because the grant and usage tests call
        // this mid-test, it also runs before the test ends.
        blockers.forEach { it.destroy() }
        blockers.clear()
        screens.forEach { it.close() }
    }

    /**
     * The guardian blocks [pkg]; the child opens it and the blocker puts up its block screen. (The
     * enforcer keeps the package it last showed for the process's life, so each test uses its own.)
     */
    private fun blockedGameOpened(pkg: String): Intent {
        // The guardian marks [pkg] blocked over REST.
        family.call(
            family.guardian, "PUT", "api/children/${family.childId}/apps",
            JSONObject().put("package_name", pkg).put("is_blocked", true),
        )
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Records a resumed event for [pkg] at the current time in the shadow usage stats.
        usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        startBlocker()
        // The block rule has to reach AppBlockManager before the blocker can act on it.
        until { AppBlockManager.isAppBlocked(app, pkg) }
        var screen: Intent? = null
        // Each poll drains the started-activity queue. Draining consumes intents, so the elvis
        // keeps a block screen found on an earlier poll.
        until {
            screen = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == AppBlockedDialogActivity::class.java.name } ?: screen
            screen != null
        }
        assertEquals(pkg, screen!!.getStringExtra("package_name"))
        return screen!!
    }

    /** From the block screen the child asks for the preselected 15 minutes; the request the guardian sees. */
    private fun askFromTheBlockScreen(pkg: String): JSONObject {
        connected()
        // The block screen is built from the intent the blocker started, so it has the
        // package_name extra.
        val block = Robolectric.buildActivity(AppBlockedDialogActivity::class.java, blockedGameOpened(pkg)).setup()
        // Registered so that stopBlocker pauses, stops and destroys it.
        screens += AutoCloseable { block.pause().stop().destroy() }
        until { compose.onAllNodesWithTag("extra_time_send").fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the send button into view before clicking.
        compose.onNodeWithTag("extra_time_send").performScrollTo().performClick()
        var pending: JSONObject? = null
        // Polls the guardian's request list until one from this child appears.
        until {
            val list = family.array(family.guardian, "GET", "api/extra-time/requests")
            pending = (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("child_id") == family.childId }
            pending != null
        }
        // 15 is the amount the block screen preselects.
        assertEquals(15, pending!!.getInt("requested_minutes"))
        assertEquals(pkg, pending!!.getJSONObject("target").getString("package"))
        return pending!!
    }

    private fun request(id: String) = family.json(family.guardian, "GET", "api/extra-time/requests/$id")

    /**
     * True when any posted notification has the title Extra time and exactly [text] as its text,
     * read from the standard android.title and android.text extras.
     */
    private fun childNotice(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence("android.title")?.toString() == "Extra time" && it.extras.getCharSequence("android.text")?.toString() == text }

    @Test
    fun guardiansLockArrivesAndTheLockScreenShows() {
        ShadowSettings.setCanDrawOverlays(true)
        connected()
        family.call(
            family.guardian, "PUT", "api/users/${family.childId}/device-restrictions",
            JSONObject().put("is_manually_locked", true).put("daily_screen_time_minutes", 60),
        )
        // First the lock has to reach AppBlockManager's state. Then the started-service queue is
        // drained until LockScreenService's intent shows up, keeping it once seen.
        until { AppBlockManager.state.value.deviceRestrictions?.is_manually_locked == true }
        var lock: Intent? = null
        until {
            lock = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == LockScreenService::class.java.name } ?: lock
            lock != null
        }
        // The expected text for a manual lock with no end time.
        assertEquals("when unlocked by Guardian", lock!!.getStringExtra("UNLOCK_TIME"))
        // Robolectric only records startService calls, so the test builds and starts the service
        // itself from the recorded intent.
        Robolectric.buildService(LockScreenService::class.java, lock).create().startCommand(0, 1)
        assertTrue(LockScreenService.active)
        // The guardian must then see the lock command as delivered or applied.
        until { latestCommand()?.optString("state") in setOf("delivered", "applied") }
    }

    @Test
    fun aBedtimePlanWaitsOnAPhoneWithoutUsageAccessOrAccessibility() {
        ShadowSettings.setCanDrawOverlays(true)
        // Usage access is denied through app ops, so the phone cannot enforce the plan.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        connected()
        family.call(
            family.guardian, "PUT", "api/users/${family.childId}/device-restrictions",
            JSONObject().put("bedtime_start", "21:00").put("bedtime_end", "07:00"),
        )
        // Two seconds after it arrives, the phone settles the command: it stays deferred, to be
        // applied once the phone can enforce it, and the guardian sees it delivered.
        until { app.getSharedPreferences("famsafe_command_acks", Context.MODE_PRIVATE).getString("deferred_readiness", null) != null }
        // The guardian sees delivered, not applied, while the plan is deferred.
        until { latestCommand()?.optString("state") == "delivered" }
    }

    @Test
    fun aBlockedAppOpensTheBlockScreen() {
        blockedGameOpened("com.example.game")
    }

    @Test
    fun childAsksForExtraTimeFromTheBlockScreenAndCancelsIt() {
        // Waits for the cancel option, cancels, and then requires both the server state and the
        // on-screen confirmation.
        val id = askFromTheBlockScreen("com.example.chat").getString("id")
        until { compose.onAllNodesWithText("Cancel request").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cancel request").performScrollTo().performClick()
        until { request(id).getString("state") == "cancelled" }
        until { compose.onAllNodesWithText("Request cancelled.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anApprovedGrantUnblocksTheAppTellsTheChildIsAcknowledgedAndEnds() {
        // Robolectric's network time clock starts near 1970; this phone has no network time fix,
        // so the app's trusted clock follows the stand-in's time and the phone's elapsed clock.
        ShadowSystemClock.setNetworkTimeAvailable(false)
        val id = askFromTheBlockScreen(GAME).getString("id")
        // Approves one minute with a random decision_key, so each run sends a new decision.
        family.call(family.guardian, "POST", "api/extra-time/requests/$id/decide",
            JSONObject().put("decision", "approve").put("decision_key", UUID.randomUUID().toString()).put("minutes", 1))
        // The grant ID is read right after approval, and the phone's state must then contain it.
        val grant = request(id).getJSONObject("grant").getString("id")
        until { AppBlockManager.state.value.grants.any { it.id == grant } }
        // With the grant installed, GAME no longer counts as blocked.
        assertFalse(AppBlockManager.isAppBlocked(app, GAME))
        until { childNotice("Approved! You have 1 more minute.") }
        until { request(id).getJSONObject("grant").getString("delivery") == "applied" }

        // The phone's clock passes the grant's end; the blocker's loop settles it. (Only the
        // phone's clock moves: the stand-in still counts the grant active, so a re-sync after this
        // may install its remaining seconds again.)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // Moving the clock 2 minutes past a 1-minute grant must end it, and the child is told.
        until { childNotice("Your extra time has ended.") }
    }

    @Test
    fun todaysUsageIsQueuedAndUploadedOnceForTheGuardian() {
        // Usage access is allowed this time, so the blocker can read usage stats.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Adds a usage bucket for the video package that starts one minute ago and ends now, with
        // [minutes] in the foreground.
        fun used(minutes: Long) {
            val now = System.currentTimeMillis()
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.video").setFirstTimeStamp(now - 60_000).setLastTimeStamp(now)
                .setTotalTimeInForeground(minutes * 60_000L).build())
        }
        // The child's local queue of usage rows not yet uploaded.
        val queue = ChatDatabase.getDatabase(app, family.childId).appUsageDao()
        fun queued() = runBlocking { queue.getUnsyncedLogs() }.filter { it.packageName == "com.example.video" }
        // App.onCreate scheduled the upload; it runs as WorkManager runs it once the phone is online.
        fun upload() = assertEquals(
            ListenableWorker.Result.success(),
            runQueuedWork(WorkManager.getInstance(app).getWorkInfosForUniqueWork("usage_telemetry_upload").get().single()),
        )
        // today_minutes for the video package in the guardian's report. single() fails if the
        // package is missing or listed twice.
        fun guardianSees() = family.json(family.guardian, "GET", "api/children/${family.childId}/usage-report")
            .getJSONArray("apps").let { apps -> (0 until apps.length()).map(apps::getJSONObject) }
            .single { it.getString("package_name") == "com.example.video" }.getInt("today_minutes")

        // 25 foreground minutes, then a blocker start takes a snapshot and queues it.
        used(25)
        startBlocker()
        until { queued().isNotEmpty() }
        upload()
        assertEquals(25, guardianSees())
        // A successful upload leaves no unsynced rows.
        assertTrue(queued().isEmpty())

        // Later today the total reaches 40 minutes: the next snapshot queues only the growth.
        used(15)
        // Restarting the blocker takes a new snapshot.
        stopBlocker()
        startBlocker()
        until { queued().isNotEmpty() }
        // The total is now 25 + 15 = 40, and 25 were already uploaded, so exactly one row of 15
        // minutes is queued, within 0.01.
        assertEquals(15.0, queued().single().usageMinutes, 0.01)
        upload()
        // The server adds the new 15 to the earlier 25.
        assertEquals(40, guardianSees())
    }
}
