/*
 * Raises an SOS on the child's phone with SosSender.triggerAndWait, runs the audio upload work
 * WorkManager queued for that event, and decrypts the guardian's copy of the resulting sos_audio
 * message. The guardian's public key is put on the server first so the child can encrypt for them.
 * Without microphone permission the message must say recording_unavailable and carry no audio.
 * When known bytes are written where the recording goes, they must come back exactly.
 */
package com.melrelia.messagingapp.sos

import com.melrelia.messagingapp.runQueuedWork
import android.Manifest
import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.TestKeyStore
import com.melrelia.messagingapp.crypto.CryptoManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SOS audio clip is recorded on the child's phone, encrypted per guardian and uploaded. */
@RunWith(RobolectricTestRunner::class)
class SosAudioTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun phones() {
        hostStart()
        // Installed before any CryptoManager below makes or uses keys.
        TestKeyStore.install()
    }

    /**
     * Finds the single work item queued under the unique name sos_audio:owner:event, or null when
     * none is queued. The event id is lower-cased, so owner u1 and event AB12 give
     * sos_audio:u1:ab12.
     */
    private fun outboxWork(owner: String, event: String) =
        androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("sos_audio:$owner:${event.lowercase()}").get().singleOrNull()

    @Test
    fun withoutMicrophoneAccessTheGuardianIsToldThereIsNoClip() {
        val (guardian, child) = TestAccounts.family()
        // The guardian's public key is stored on the server under their account, so a key is there
        // for the child to encrypt with.
        OtherPhone.put(guardian, "api/users/${guardian.userId}/public-key",
            JSONObject().put("publicKey", CryptoManager(guardian.userId!!).getPublicKeyBase64()))
        TestAccounts.signIn(child)
        // The SOS screen is open while the SOS is raised.
        ActivityScenario.launch(SosActiveActivity::class.java)

        // checkNotNull fails the test at once if triggerAndWait returns null.
        val event = checkNotNull(runBlocking { SosSender.triggerAndWait(app, "button") })

        // awaitValue waits until the upload work is queued, and runQueuedWork then runs it in the
        // test.
        runQueuedWork(awaitValue { outboxWork(child.userId!!, event.id) })
        val delivered = OtherPhone.messages(guardian, child).single { it.optString("type") == "sos_audio" }
        // Only the guardian's key can open the content, and parse must accept the result.
        val message = SosAudioMessage.parse(CryptoManager(guardian.userId!!).decryptMessage(delivered.getString("content")))!!
        assertEquals("recording_unavailable", message.status)
        assertEquals(null, message.audioBase64)
    }

    @Test
    fun sosClipReachesTheGuardianEncryptedForThem() {
        val (guardian, child) = TestAccounts.family()
        OtherPhone.put(guardian, "api/users/${guardian.userId}/public-key",
            JSONObject().put("publicKey", CryptoManager(guardian.userId!!).getPublicKeyBase64()))
        TestAccounts.signIn(child)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // What the microphone writes while MediaRecorder (shadowed here) records.
        val clip = ByteArray(4_000) { (it % 251).toByte() }
        // The bytes sit where the recording file is expected, so the uploaded clip can be compared
        // byte for byte.
        File(app.cacheDir, "temp_sos.m4a").writeBytes(clip)
        ActivityScenario.launch(SosActiveActivity::class.java)

        val event = checkNotNull(runBlocking { SosSender.triggerAndWait(app, "button") })

        // Allows up to 30 s for the upload work to be queued.
        awaitValue(30_000) { outboxWork(child.userId!!, event.id) }
        // The worker must report success when run here.
        assertEquals(androidx.work.ListenableWorker.Result.success(), runQueuedWork(outboxWork(child.userId!!, event.id)!!))
        val delivered = awaitValue {
            OtherPhone.messages(guardian, child).singleOrNull { it.optString("type") == "sos_audio" }
        }
        // The message is tied to this SOS by its sos_event_id.
        assertEquals(event.id, delivered.getString("sos_event_id"))
        val message = SosAudioMessage.parse(CryptoManager(guardian.userId!!).decryptMessage(delivered.getString("content")))!!
        assertEquals("ready", message.status)
        // The decrypted audio must equal the 4,000 bytes written above.
        assertArrayEquals(clip, message.audioBytes())
    }
}
