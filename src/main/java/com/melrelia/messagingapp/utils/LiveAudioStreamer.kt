/*
 * Streams one group's microphone audio over the chat socket. startStreaming launches a single
 * coroutine on a scope shared by all streamers. That coroutine opens the recorder and emits a
 * start event, then sends each chunk it reads with a growing sequence number. When it ends, it
 * stops and releases the recorder and emits a stop event. stopStreaming cancels that coroutine,
 * and a shared counter reports whether any streamer is still recording.
 */
package com.melrelia.messagingapp.utils

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import com.melrelia.messagingapp.api.SocketManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Walkie-talkie audio for one group: records 16 kHz mono PCM from the microphone and sends it over
 * the chat socket in short chunks while streaming. The caller holds RECORD_AUDIO.
 */
class LiveAudioStreamer(private val groupId: String) {
    /**
     * The running stream's coroutine; null before the first start and after a stop.
     */
    @Volatile private var job: Job? = null

    @SuppressLint("MissingPermission")
    fun startStreaming() {
        // A call while a stream is running is ignored.
        if (job?.isActive == true) return
        job = scope.launch {
            // The buffer holds at least one whole chunk, and a negative error code from
            // getMinBufferSize is lifted to that size too.
            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
                .coerceAtLeast(CHUNK_BYTES)
            val recorder = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Microphone unavailable", e)
                return@launch
            }
            // A recorder that failed to initialise is released with no start event and no count.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                return@launch
            }
            // Counted only once the recorder is usable; the finally block undoes it on every exit.
            streaming.incrementAndGet()
            var sequence = 0
            try {
                recorder.startRecording()
                emit("live_audio:start", JSONObject().put("group_id", groupId).put("sample_rate", SAMPLE_RATE))
                val chunk = ByteArray(CHUNK_BYTES)
                while (isActive) {
                    val read = recorder.read(chunk, 0, chunk.size)
                    // Zero or error results send nothing, and the loop reads again.
                    if (read <= 0) continue
                    // Only the bytes actually read are encoded. The sequence still grows when emit
                    // drops a chunk, so a receiver sees gaps.
                    emit(
                        "live_audio:chunk",
                        JSONObject()
                            .put("group_id", groupId)
                            .put("seq", sequence++)
                            .put("data", Base64.encodeToString(chunk, 0, read, Base64.NO_WRAP))
                    )
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "Live audio stopped", e)
            } finally {
                // stop throws if recording never started; the release and the stop event must
                // still happen.
                runCatching { recorder.stop() }
                recorder.release()
                emit("live_audio:stop", JSONObject().put("group_id", groupId))
                streaming.decrementAndGet()
            }
        }
    }

    fun stopStreaming() {
        // Cancelling ends the loop at its next isActive check, and the coroutine's finally block
        // then does the cleanup.
        job?.cancel()
        job = null
    }

    private fun emit(event: String, payload: JSONObject) {
        // Chunks recorded while the socket is down are dropped; live audio is never replayed.
        SocketManager.socket?.takeIf { it.connected() }?.emit(event, payload)
    }

    companion object {
        private const val TAG = "LiveAudioStreamer"
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        // 100 ms of 16-bit mono audio at 16 kHz.
        private const val CHUNK_BYTES = 3_200

        /**
         * SupervisorJob keeps one failing stream from cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val streaming = AtomicInteger(0)

        /** True while any streamer is recording; the socket then defers credential reconnects. */
        fun anyStreaming(): Boolean = streaming.get() > 0
    }
}
