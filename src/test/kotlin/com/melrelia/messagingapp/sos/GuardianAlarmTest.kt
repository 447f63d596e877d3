/*
 * Drives the guardian's side of a child's SOS. OtherPhone raises or cancels the event over REST as
 * the child. Then the guardian's socket or a delivered push asks the system to start
 * SosAlarmService, and the test starts that service itself and works its screen with Compose. Each
 * test begins with the guardian signed in, overlays allowed and the socket connected for the
 * guardian's session, and the socket is dropped after each test. The push tests disconnect the
 * socket first, so only the push can ring, and server state is read back through OtherPhone to
 * check delivery, response and state.
 */
package com.melrelia.messagingapp.sos

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.TestKeyStore
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallNotificationManager
import com.melrelia.messagingapp.services.SosAlarmService
import com.melrelia.messagingapp.services.SosAlert
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import org.json.JSONObject
import org.junit.After
import com.melrelia.messagingapp.crypto.CryptoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** The guardian's phone rings for a child's SOS; its alarm screen acts on the event. */
@RunWith(RobolectricTestRunner::class)
class GuardianAlarmTest {
    /**
     * An empty rule, because the screens checked here are opened by the app and the rule only
     * finds their Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val family by lazy { TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second

    @Before
    fun guardianPhoneOnline() {
        hostStart()
        // Makes Robolectric's shadowed Settings report that this app may draw overlays, so any
        // canDrawOverlays check in the app sees true.
        ShadowSettings.setCanDrawOverlays(true)
        TestAccounts.signIn(guardian)
        SocketManager.connect(guardian.token, guardian.userId!!, app)
        // The test waits until connectedSocketForSession returns a socket for this user and token,
        // so SOS events raised afterwards are not missed.
        awaitValue { SocketManager.connectedSocketForSession(guardian.userId!!, guardian.token) }
    }

    @After
    fun offline() {
        // Disconnecting after each test keeps one test's socket from handling the next test's
        // events.
        SocketManager.disconnect()
    }

    /** The alarm service the socket's sos:alert asked the system to start, started as the host does. */
    private fun ringingAlarm(): ServiceController<SosAlarmService> {
        // Robolectric records startService calls instead of running them, so this polls that queue
        // until a start for SosAlarmService appears. Any other started service popped on the way
        // is dropped, because nextStartedService removes each intent it returns.
        val intent = awaitValue { shadowOf(app).nextStartedService?.takeIf { it.component?.className == SosAlarmService::class.java.name } }
        // Calling create and then startCommand with flags 0 and startId 1 runs onCreate and
        // onStartCommand with the recorded intent.
        return Robolectric.buildService(SosAlarmService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Returns the titles of every notification currently posted, read from the android.title
     * extra.
     */
    private fun alarmNotificationTitle() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun childSosRingsTheGuardianWhoRespondsAndResolvesIt() {
        // The SOS is raised over REST as the child, so the guardian's phone hears of it only
        // through its own connection.
        val id = OtherPhone.raise(child).getString("id")
        val alarm = ringingAlarm()

        assertTrue("SOS from ${child.username}" in alarmNotificationTitle())
        // Polls the server until the guardian's entry in the event's recipients reads delivery
        // received; takeIf turns any other value into null, so the poll keeps going.
        awaitValue { OtherPhone.recipient(OtherPhone.event(child, id), guardian).takeIf { it.getString("delivery") == "received" } }
        compose.onNodeWithText("${child.username} needs your help").assertExists()

        // The action buttons are scrolled into view before each click, because a click on a node
        // outside the visible area fails.
        compose.onNodeWithText("I'm on my way").performScrollTo().performClick()
        // awaitTrue re-reads the event every 50 ms for up to 10 s until the guardian's response
        // reads responding.
        compose.awaitTrue(10_000) { OtherPhone.recipient(OtherPhone.event(child, id), guardian).optString("response") == "responding" }
        compose.onNodeWithText("Mark this SOS resolved").performScrollTo().performClick()
        compose.awaitTrue(10_000) { OtherPhone.event(child, id).getString("state") == "resolved" }
        // isStoppedBySelf becomes true once the service calls stopSelf, so resolving the event
        // must also end the ringing on this phone.
        compose.awaitTrue(10_000) { shadowOf(alarm.get()).isStoppedBySelf }
    }

    @Test
    fun silencedAlarmStopsAndTheSameSosNeverRingsAgain() {
        val id = OtherPhone.raise(child).getString("id")
        val alarm = ringingAlarm()

        compose.onNodeWithText("Silence alarm on this device").performScrollTo().performClick()
        // This is asserted without waiting, so silencing must stop the service within the click's
        // own handling.
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf)
        // Silencing only moves this guardian's delivery to viewed; the next line shows the event
        // itself stays active.
        compose.awaitTrue(10_000) { OtherPhone.recipient(OtherPhone.event(child, id), guardian).getString("delivery") == "viewed" }
        assertEquals("active", OtherPhone.event(child, id).getString("state"))

        // The same event id is passed to showSosAlert again. nextStartedService is null only if no
        // service start was recorded since the queue was last read, which shows the alarm did not
        // ring twice.
        CallNotificationManager.showSosAlert(app, mapOf("sender_id" to child.userId!!), id)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anotherAccountsAlertArrivingWhileOneRingsLeavesTheRingingAlertsNotification() {
        OtherPhone.raise(child)
        val alarm = ringingAlarm()

        // A second alert, with its own id and sender name, is started while the first one rings.
        SosAlarmService.start(app, SosAlert("other-alert", child.userId!!, guardian.userId, "Someone else", null))
        // Pops recorded starts until the one whose alert_id is other-alert and hands that intent
        // to the running service as start 2. first throws if the queue runs out before it.
        alarm.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.getStringExtra("alert_id") == "other-alert" })
            .startCommand(0, 2)
        // The posted notification still names the first sender and never the second one.
        assertTrue("SOS from ${child.username}" in alarmNotificationTitle())
        assertFalse("SOS from Someone else" in alarmNotificationTitle())
    }

    @Test
    fun childsCancelStopsTheAlarmAndTellsTheGuardian() {
        val id = OtherPhone.raise(child).getString("id")
        val alarm = ringingAlarm()

        // The child cancels with reason false_alarm, and the test sends nothing to the guardian's
        // phone after this.
        OtherPhone.post(child, "api/sos/$id/cancel", JSONObject().put("reason", "false_alarm"))

        compose.awaitTrue { shadowOf(alarm.get()).isStoppedBySelf }
        // Besides stopping, the phone posts a notification titled SOS closed.
        assertTrue("SOS closed" in alarmNotificationTitle())
    }

    @Test
    fun sosPushRingsOnlyForItsRecipient() {
        // The socket is turned off first, so only the pushes below can start the alarm.
        SocketManager.disconnect()
        val id = OtherPhone.raise(child).getString("id")
        // Builds an sos_alert push for the given recipient_id. Everything else, including the
        // event id used as the message id, is the same for both pushes.
        val push = { recipient: String ->
            RemoteMessage.Builder("famsafe@fcm.googleapis.com").setMessageId(id)
                .setData(mapOf("type" to "sos_alert", "recipient_id" to recipient, "sender_id" to child.userId!!, "sender_name" to child.username!!))
                .build()
        }
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        // A push addressed to the child must not ring on the guardian's phone; takeIf lets any
        // other recorded service start pass.
        service.onMessageReceived(push(child.userId!!))
        assertNull(shadowOf(app).nextStartedService?.takeIf { it.component?.className == SosAlarmService::class.java.name })
        service.onMessageReceived(push(guardian.userId!!))
        val alarm = ringingAlarm()
        assertTrue("SOS from ${child.username}" in alarmNotificationTitle())
        awaitValue { OtherPhone.recipient(OtherPhone.event(child, id), guardian).takeIf { it.getString("delivery") == "received" } }
        // Destroys the alarm service here, because this test never resolves the event to stop it.
        alarm.destroy()
    }

    /**
     * Builds a fresh messaging service for each push and hands it a message with the given data.
     * The message id is set only when one is passed.
     */
    private fun deliver(data: Map<String, String>, messageId: String? = null) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("famsafe@fcm.googleapis.com").apply { messageId?.let(::setMessageId) }.setData(data).build(),
        )

    @Test
    fun sosUpdatePushForThisGuardianClosesTheRingingAlarm() {
        SocketManager.disconnect()
        val id = OtherPhone.raise(child).getString("id")
        // The ringing alarm here comes from the push alone, and the event id is used as its
        // message id.
        deliver(mapOf("type" to "sos_alert", "recipient_id" to guardian.userId!!, "sender_id" to child.userId!!, "sender_name" to child.username!!), id)
        val alarm = ringingAlarm()
        OtherPhone.post(child, "api/sos/$id/cancel", JSONObject().put("reason", "false_alarm"))
        val update = mapOf("type" to "sos_update", "event_id" to id, "state" to "cancelled")

        // An update addressed to the child must leave the guardian's alarm running; waitForIdle
        // lets any work that update posted run before the check.
        deliver(update + ("recipient_id" to child.userId!!))
        compose.waitForIdle()
        assertFalse(shadowOf(alarm.get()).isStoppedBySelf)
        // Only the update whose recipient_id is the guardian stops the alarm.
        deliver(update + ("recipient_id" to guardian.userId!!))

        compose.awaitTrue { shadowOf(alarm.get()).isStoppedBySelf }
        val closed = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "SOS closed" }
        // The text is built from the child's name and the cancel reason, so false_alarm appears as
        // "(false alarm)".
        assertEquals("${child.username} cancelled their SOS (false alarm).", closed.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun sosAudioPushesShowTheGuardiansClipNoticeAndRingForANewRecording() {
        SocketManager.disconnect()
        // Installed before any CryptoManager below is created.
        TestKeyStore.install()
        // Notification permission is granted before the clip push arrives, because the test
        // expects the push to post a notice.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = OtherPhone.raise(child).getString("id")
        val clipId = java.util.UUID.randomUUID().toString()
        // The text is sealed by the child's CryptoManager for the guardian's public key, and the
        // notice must show it decrypted.
        val sealed = CryptoManager(child.userId!!).encryptMessage("Voice clip from the SOS", CryptoManager(guardian.userId!!).getPublicKeyBase64())
        val audio = mapOf("type" to "sos_audio", "recipient_id" to guardian.userId!!, "sender_id" to child.userId!!,
            "sender_name" to child.username!!, "alert_id" to id)

        // A finished clip, with message_id and content, must post a notice and confirm the clip's
        // provenance without ringing.
        deliver(audio + mapOf("message_id" to clipId, "content" to sealed))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "Emergency SOS" }
        assertEquals("Voice clip from the SOS", notice.extras.getCharSequence("android.text").toString())
        // The notice's tap intent carries the child's id under navigate_to_chat.
        assertEquals(child.userId, shadowOf(notice.contentIntent).savedIntent.getStringExtra("navigate_to_chat"))
        assertTrue(SosAudioProvenance.isConfirmed(guardian.userId!!, clipId))
        // Drains every recorded service start and checks that none of them was SosAlarmService.
        assertNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == SosAlarmService::class.java.name })

        // With audio_status set to recording, the push marks a clip still being recorded, and
        // unlike the finished clip it must ring.
        deliver(audio + mapOf("audio_status" to "recording", "content" to "recording"))
        ringingAlarm()
        assertTrue(alarmNotificationTitle().contains("SOS from ${child.username}"))
    }
}
