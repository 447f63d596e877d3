/*
 * Opens the permission-resolution screen for a signed-in child. The screen must list precise
 * location and post exactly one reminder notification. A location grant made while it is open must
 * remove one Review entry after the activity is started and resumed again. The first Open settings
 * button must open the overlay permission page for this package.
 */
package com.melrelia.messagingapp.sos

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.screens.PermissionResolutionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The required-permission checklist shows each grant and opens its Android setting. */
@RunWith(RobolectricTestRunner::class)
class PermissionHealthTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun signedInChild() {
        hostStart()
        TestAccounts.signIn(TestAccounts.family().second)
    }

    @Test
    fun checklistShowsEachGrantAndOpensItsSetting() {
        // Only notification permission is granted at first, so the screen can post its reminder
        // while precise location still needs review.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = ActivityScenario.launch(PermissionResolutionActivity::class.java)
        compose.onNodeWithText("Precise location").assertExists()
        // The count is read rather than fixed, and the later check is relative to it: if 3 show at
        // first, 2 must remain after the grant.
        val reviews = compose.onAllNodesWithText("Review").fetchSemanticsNodes().size
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("FamSafe: Action Required"), reminder.map { it.extras.getString("android.title") })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stepping back to STARTED and then RESUMED runs onStart and onResume again, so anything
        // the screen reads there sees the new grant.
        screen.moveToState(Lifecycle.State.STARTED)
        screen.moveToState(Lifecycle.State.RESUMED)
        // waitUntil gives the screen up to 5 s to drop one Review entry.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Review").fetchSemanticsNodes().size == reviews - 1 }

        // The first Open settings entry must be the overlay one, and its intent carries this
        // package's URI so the page opens for this app.
        compose.onAllNodesWithText("Open settings")[0].performScrollTo().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)
    }
}
