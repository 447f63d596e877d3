package com.melrelia.messagingapp.controls

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.screens.AppBlockedDialogActivity
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.utils.AppBlockManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** The child's phone: the guardian's restrictions and app rules applied (D3, D4). */
@RunWith(RobolectricTestRunner::class)
class ChildPhoneTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private val family = ControlsFamily()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { TestAccounts.signIn(family.child) }

    private val app get() = TestAccounts.context as Application

    private fun until(timeout: Long = 15_000, check: () -> Boolean) = compose.waitUntil(timeout) {
        ShadowLooper.idleMainLooper()
        check()
    }

    private fun connected() = until { SocketManager.currentUserId == family.childId && SocketManager.socket?.connected() == true }

    private fun latestCommand() =
        family.json(family.guardian, "GET", "api/users/${family.childId}/device-commands/latest").optJSONObject("latest")

    @Test
    fun guardiansLockArrivesAndTheLockScreenShows() {
        ShadowSettings.setCanDrawOverlays(true)
        connected()
        family.call(
            family.guardian, "PUT", "api/users/${family.childId}/device-restrictions",
            JSONObject().put("is_manually_locked", true).put("daily_screen_time_minutes", 60),
        )
        until { AppBlockManager.state.value.deviceRestrictions?.is_manually_locked == true }
        var lock: Intent? = null
        until {
            lock = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == LockScreenService::class.java.name } ?: lock
            lock != null
        }
        assertEquals("when unlocked by Guardian", lock!!.getStringExtra("UNLOCK_TIME"))
        Robolectric.buildService(LockScreenService::class.java, lock).create().startCommand(0, 1)
        assertTrue(LockScreenService.active)
        until { latestCommand()?.optString("state") in setOf("delivered", "applied") }
    }

    @Test
    fun aBlockedAppOpensTheBlockScreen() {
        family.call(
            family.guardian, "PUT", "api/children/${family.childId}/apps",
            JSONObject().put("package_name", "com.example.game").put("is_blocked", true),
        )
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        Robolectric.buildService(AppBlockerService::class.java, Intent()).create().startCommand(0, 1)
        until { AppBlockManager.isAppBlocked(app, "com.example.game") }
        until {
            generateSequence { shadowOf(app).nextStartedActivity }
                .any { it.component?.className == AppBlockedDialogActivity::class.java.name && it.getStringExtra("package_name") == "com.example.game" }
        }
    }
}
