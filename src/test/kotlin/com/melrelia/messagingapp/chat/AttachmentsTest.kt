/*
 * Robolectric tests of sending a picked photo and a held voice note to a befriended ChatPeer, and
 * of refusing empty ones. ChatHost opens the conversation, answerPicker completes the image picker
 * with a file, and RecorderWritingAudio makes a stopped recording leave VOICE in its output file.
 * The peer decrypts the message:new it receives to an "[IMAGE]" or "[VOICE]" text holding a link.
 * open() downloads the linked bytes and decrypts them with AES-GCM, so the original bytes and MIME
 * type are compared end to end.
 */
package com.melrelia.messagingapp.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The phone's microphone: what a recording leaves in the recorder's output file when it stops. */
@Implements(MediaRecorder::class)
class RecorderWritingAudio : ShadowMediaRecorder() {
    /**
     * Runs the normal stop first, then writes VOICE to the path the app gave the recorder, so the
     * app finds 200 bytes of audio. Only the held voice note test installs this shadow.
     */
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(AttachmentsTest.VOICE)
    }
}

/** Answers the picker the screen just opened (an image GetContent) with [file], as the system picker would. */
internal fun ComposeTestRule.answerPicker(scenario: ActivityScenario<MainActivity>, file: File) {
    // Polls for up to 10 s on the activity's thread until a start-for-result is queued. Peeking
    // leaves the request queued for the next step.
    waitOrDump(10_000) {
        var asked = false
        scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
        asked
    }
    scenario.onActivity { activity ->
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class AttachmentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    /**
     * The key is published as the field is built, before any test opens the chat. close() releases
     * this peer after each test.
     */
    private val peer = ChatPeer(accounts.second).also { it.publishKey() }

    companion object {
        /**
         * PHOTO is 300 bytes of i*7 cut to a byte: index 40 gives 280, stored as 24. VOICE is 200
         * bytes of i*3+1: index 100 gives 301, stored as 45. Fixed patterns let the decrypted
         * bytes be compared exactly.
         */
        val PHOTO = ByteArray(300) { (it * 7).toByte() }
        val VOICE = ByteArray(200) { (it * 3 + 1).toByte() }

        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    private fun openChat() = ChatHost.openConversation(compose, phone, peer.name)

    /** The attachment message [kind] the other phone received, decrypted. */
    private fun receivedAttachment(kind: String): String {
        // Waits up to 20 s for a message:new sent by the phone and decrypts it with the peer's
        // key. It requires the "[kind]" prefix, showing the text if the prefix is absent, and
        // returns the remainder, the link.
        val incoming = peer.await("message:new", 20_000) { it.optString("sender_id") == phone.userId }
        val text = peer.decrypt(incoming.getString("content"))
        assertTrue(text, text.startsWith("[$kind]"))
        return text.removePrefix("[$kind]")
    }

    /**
     * What the other phone does with an attachment link: fetch the stored bytes and open them with
     * the key and nonce the link's fragment carries. Returns the plain bytes and their type.
     */
    private fun open(link: String): Pair<ByteArray, String> {
        // Destructuring needs the marker at least once; without it, component2 throws. If the
        // marker appeared twice, only the part before the second one would be kept.
        val (url, fragment) = link.split("#famsafe-file=")
        // The fragment is URL-decoded, then Base64-decoded into JSON that holds key, mime and the
        // nonce.
        val params = JSONObject(String(Base64.getDecoder().decode(Uri.decode(fragment))))
        val key = Base64.getDecoder().decode(params.getString("key"))
        // The nonce is found by size, not by name. Each field other than key that decodes as
        // Base64 is kept, and exactly one result must be 12 bytes. None or two such fields make
        // single throw.
        val nonce = params.keys().asSequence().filter { it != "key" }
            .mapNotNull { runCatching { Base64.getDecoder().decode(params.getString(it)) }.getOrNull() }
            .single { it.size == 12 }
        val stored = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is expected at the end of the stored bytes. doFinal throws
        // AEADBadTagException if the key, nonce or data don't match, so a successful decrypt also
        // shows the bytes are intact.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plain = cipher.doFinal(stored)
        // Stored bytes equal to the decrypted result would mean the file was kept unencrypted.
        assertFalse("the stand-in holds only ciphertext", stored.contentEquals(plain))
        return plain to params.getString("mime")
    }

    @Test
    fun aPickedPhotoReachesTheOtherPhoneEncrypted() {
        val photo = File(TestAccounts.context.cacheDir, "park.jpg").apply { writeBytes(PHOTO) }
        val scenario = openChat()
        // The camera emoji opens the image picker, which answerPicker completes with park.jpg.
        compose.onNodeWithText("📷").performClick()
        compose.answerPicker(scenario, photo)

        val (bytes, mime) = open(receivedAttachment("IMAGE"))
        assertArrayEquals(PHOTO, bytes)
        assertEquals("image/jpeg", mime)
    }

    @Test
    @Config(shadows = [RecorderWritingAudio::class])
    fun aHeldVoiceNoteReachesTheOtherPhoneEncrypted() {
        val scenario = openChat()
        val mic = compose.onNodeWithContentDescription("Hold to record voice note, release to send")
        // The first press only asks for the microphone.
        mic.performTouchInput { down(center); up() }
        // Robolectric shows no permission dialog, so the request is answered by hand: the
        // permission is granted on the application and reported back as PERMISSION_GRANTED.
        scenario.onActivity { activity ->
            val request = checkNotNull(shadowOf(activity).lastRequestedPermission)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The second hold records. The test waits for the "Recording" label before releasing, so
        // the release stops a recording that has actually started.
        mic.performTouchInput { down(center) }
        compose.waitForText("Recording", substring = true)
        mic.performTouchInput { up() }

        val (bytes, mime) = open(receivedAttachment("VOICE"))
        assertArrayEquals(VOICE, bytes)
        assertEquals("audio/mp4", mime)
        // The recording is removed once it has been sent.
        assertTrue(voiceFiles().isEmpty())
    }

    /**
     * Lists the cache dir's files named voice_*. orEmpty covers listFiles returning null.
     */
    private fun voiceFiles() = TestAccounts.context.cacheDir.listFiles { f -> f.name.startsWith("voice_") }.orEmpty().toList()

    @Test
    fun emptyAttachmentsAreNotSent() {
        // Granted up front, so the hold below records at once instead of asking first as the voice
        // note test does.
        shadowOf(TestAccounts.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val empty = File(TestAccounts.context.cacheDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }
        val scenario = openChat()
        compose.onNodeWithText("📷").performClick()
        compose.answerPicker(scenario, empty)
        // A zero-byte image must end in a toast starting "Upload failed".
        ChatPeer.waitFor("the upload failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Upload failed") == true }

        // The phone's recorder here writes nothing: a hold that left no audio is not sent.
        val mic = compose.onNodeWithContentDescription("Hold to record voice note, release to send")
        mic.performTouchInput { down(center) }
        compose.waitForText("Recording", substring = true)
        mic.performTouchInput { up() }
        // The empty recording must raise the hold hint, leave no voice_ file, and, together with
        // the failed photo, send no message:new to the peer.
        ChatPeer.waitFor("the hold hint") { ShadowToast.getTextOfLatestToast() == "Hold down longer to record" }
        assertTrue(voiceFiles().isEmpty())
        assertTrue(peer.received.none { it.first == "message:new" })
    }
}
