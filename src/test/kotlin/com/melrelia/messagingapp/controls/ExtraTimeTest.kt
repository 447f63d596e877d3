package com.melrelia.messagingapp.controls

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** D6 on the guardian's phone: a child's extra-time request is notified and decided from the notification. */
@RunWith(RobolectricTestRunner::class)
class ExtraTimeTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private val family = ControlsFamily()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { TestAccounts.signIn(family.guardian) }

    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        check()
    }

    private fun childAsks(minutes: Int): String {
        until { SocketManager.currentUserId == family.guardian.userId && SocketManager.socket?.connected() == true }
        val body = JSONObject().put("client_request_id", UUID.randomUUID().toString()).put("kind", "app")
            .put("minutes", minutes).put("reason", "Homework video")
            .put("target", JSONObject().put("package_name", "com.example.game").put("label", "Game"))
        return family.json(family.child, "POST", "api/extra-time/requests", body).getString("id")
    }

    private fun requestState(id: String) = family.json(family.guardian, "GET", "api/extra-time/requests/$id").getString("state")

    private fun notification(title: String) = shadowOf(TestAccounts.context.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull { it.extras.getCharSequence("android.title")?.toString() == title }

    @Test
    fun guardianIsNotifiedAndApprovesFromTheNotification() {
        val id = childAsks(15)
        until { notification("${family.child.username} asks for 15 more minutes") != null }
        val approve = notification("${family.child.username} asks for 15 more minutes")!!.actions.first { it.title == "Approve" }
        approve.actionIntent.send()
        until { requestState(id) == "approved" }
        val grants = family.json(family.child, "GET", "api/extra-time/mine").getJSONArray("grants")
        assertEquals(15, grants.getJSONObject(0).getInt("minutes"))
    }
}
