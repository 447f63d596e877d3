/*
 * Feeds a global_admin_alert push straight into the messaging service's onMessageReceived and
 * checks the notification it posts. The title and body must be copied from the push data and the
 * insistent flag must be set. The notification's channel must play the app's raw warning_siren and
 * be allowed to bypass Do Not Disturb. Before each test, hostStart prepares the application and a
 * fresh member account is signed in.
 */
package com.melrelia.messagingapp.sos

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An admin's global emergency alert arrives by push and rings as an insistent alarm. */
@RunWith(RobolectricTestRunner::class)
class GlobalAlertTest {
    /**
     * A getter, so each read returns the current test's application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun signedInPhone() {
        // hostStart starts StandIn and sets WorkManager up again for this test's application
        // before the account is registered.
        hostStart()
        TestAccounts.signIn(TestAccounts.register("member"))
    }

    @Test
    fun globalAlertPushRingsTheSirenUntilDismissed() {
        val push = RemoteMessage.Builder("famsafe@fcm.googleapis.com")
            .setData(mapOf("type" to "global_admin_alert", "title" to "Storm warning", "body" to "Stay indoors"))
            .build()

        // Robolectric builds and creates the service but never routes a real push, so the test
        // calls the handler itself and then reads the notification without waiting.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(push)

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarm = manager.getNotification(9999)
        assertEquals("Storm warning", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stay indoors", alarm.extras.getString(Notification.EXTRA_TEXT))
        // FLAG_INSISTENT makes the notification's sound repeat until the notification is cancelled
        // or the shade is opened, which is the siren behaviour the test name describes.
        assertTrue(alarm.flags and Notification.FLAG_INSISTENT != 0)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(alarm.channelId)
        // On Android 8 and later the sound belongs to the channel rather than the notification, so
        // the siren is checked on the channel the alarm was posted to.
        assertEquals("android.resource://${app.packageName}/raw/warning_siren", channel.sound.toString())
        assertTrue(channel.canBypassDnd())
    }
}
