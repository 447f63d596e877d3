/*
 * Records a ten-second microphone clip for an SOS event on an IO coroutine, then encrypts it per
 * guardian and queues it for upload. start allows one capture job at a time. Its finally block
 * switches recording mode off, stages the result (audio bytes or only a status) if the same
 * session is still signed in, then wipes the bytes and deletes the temp file. stage fetches the
 * guardians, encrypts the message for each one and hands an SosUpload to SosAudioUploadWorker.
 * request broadcasts a capture intent to this app only, or queues a recording_unavailable upload
 * when receiverActive is false.
 */
package com.melrelia.messagingapp.sos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.utils.SessionManager
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SosAudioCapture(
    private val context: Context,
    private val scope: CoroutineScope,
    private val recordingMode: (Boolean) -> Unit
) {
    /**
     * The running capture job; start ignores calls while it is active, and stop cancels it.
     */
    private var job: Job? = null

    fun start(event: String) {
        if (job?.isActive == true) return
        // The session taken here is compared again before staging and before enqueueing, so a
        // logout or account switch during capture drops the result.
        val session = SessionManager.getSession(context) ?: return
        job = scope.launch(Dispatchers.IO) {
            val file = File(context.cacheDir, "temp_sos.m4a")
            var recorder: MediaRecorder? = null
            var bytes: ByteArray? = null
            // Any failure before the clip is read leaves this status with null bytes.
            var status = "recording_unavailable"
            try {
                // A failed check throws IllegalStateException, which is caught below, so a missing
                // permission or disabled notifications gives recording_unavailable before the
                // recorder is created.
                check(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                check(NotificationManagerCompat.from(context).areNotificationsEnabled())
                withContext(Dispatchers.Main) { recordingMode(true) }
                @Suppress("DEPRECATION")
                recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioEncodingBitRate(32_000)
                recorder.setAudioSamplingRate(22_050)
                recorder.setOutputFile(file.absolutePath)
                // delay is a suspension point, so stop() during the ten seconds throws
                // CancellationException here and recorder.stop is skipped.
                recorder.prepare(); recorder.start(); delay(10_000L); recorder.stop()
                // An empty file or one over 262,144 bytes is rejected as recording_unavailable.
                check(file.length() in 1..262_144L)
                bytes = file.readBytes(); status = "ready"
            } catch (e: CancellationException) {
                status = "recording_interrupted"; throw e
            } catch (_: Exception) {
                status = "recording_unavailable"
            } finally {
                // Release errors are swallowed so that staging still runs.
                runCatching { recorder?.release() }
                // Staging and cleanup must run even when the job was cancelled.
                withContext(NonCancellable) {
                    withContext(Dispatchers.Main) { runCatching { recordingMode(false) } }
                    try {
                        // The inner finally zero-fills the audio and deletes the file even if
                        // stage throws.
                        if (SessionManager.getSession(context) == session) stage(session, event, bytes, status)
                    } finally { bytes?.fill(0); file.delete() }
                }
            }
        }
    }

    private suspend fun stage(session: SessionManager.Session, event: String, bytes: ByteArray?, status: String) {
        val upload = try {
            // removePrefix keeps the header to a single "Bearer " whether or not the stored token
            // already has one.
            val response = SosAudioApi.create().guardians("Bearer ${session.token.removePrefix("Bearer ")}")
            check(response.isSuccessful)
            val body = requireNotNull(response.body())
            val crypto = CryptoManager(session.userId)
            val alert = context.getString(R.string.sos_button_alert, body.senderName)
            val message = SosAudioMessage(alert, status, bytes?.let { Base64.getEncoder().encodeToString(it) }).encode()
            val senderKey = crypto.getPublicKeyBase64()
            // Each guardian gets the message and the alert text encrypted for sender and guardian.
            val deliveries = body.guardians.map { guardian ->
                if (guardian.publicKey.isNullOrBlank()) return@map SosDelivery(guardian.id, null, null, "recipient_key_missing")
                // Each guardian has its own try, so one failure marks only that delivery as
                // encryption_failed.
                try {
                    // The sender's own key is included so the sender can also decrypt what is
                    // sent.
                    val keys = mapOf(session.userId to senderKey, guardian.id to guardian.publicKey)
                    SosDelivery(
                        guardian.id,
                        crypto.encryptForRecipients(message, keys, guardian.id),
                        crypto.encryptForRecipients(alert, keys, guardian.id),
                        status
                    )
                } catch (_: Exception) { SosDelivery(guardian.id, null, null, "encryption_failed") }
            }
            SosUpload(event, deliveries)
        } catch (_: Exception) {
            // Any failure in the guardian lookup or in message building still reports the event,
            // with no deliveries.
            SosUpload(event, emptyList(), "encryption_or_key_lookup_failed")
        }
        if (SessionManager.getSession(context) == session) SosAudioUploadWorker.enqueue(context, session.userId, upload)
    }

    fun stop() { job?.cancel() }

    companion object {
        const val ACTION = "com.melrelia.messagingapp.CAPTURE_SOS_AUDIO"

        @Volatile
        var receiverActive = false
        /**
         * With no active receiver, the failure is queued directly; if no user id is stored,
         * nothing is sent.
         */
        fun request(context: Context, event: String = UUID.randomUUID().toString()) {
            if (!receiverActive) {
                SessionManager.getUserId(context)?.let {
                    SosAudioUploadWorker.enqueue(context, it, SosUpload(event, emptyList(), "recording_unavailable"))
                }
                return
            }
            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(Intent(ACTION).setPackage(context.packageName).putExtra("event_id", event))
        }
    }
}
