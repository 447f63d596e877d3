package com.melrelia.messagingapp.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Records one voice note at a time into the cache directory as AAC in an MP4 container, the
 * "audio/mp4" type the upload declares.
 */
class VoiceRecorderManager(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    fun startRecording() {
        if (recorder != null) return
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val media = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            media.setAudioSource(MediaRecorder.AudioSource.MIC)
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            media.setAudioEncodingBitRate(64_000)
            media.setAudioSamplingRate(44_100)
            media.setOutputFile(file.absolutePath)
            media.prepare()
            media.start()
            recorder = media
            output = file
        } catch (e: Exception) {
            Log.w("VoiceRecorder", "Could not start recording", e)
            media.release()
            file.delete()
        }
    }

    /**
     * Returns the finished file, or null when nothing was recorded; a recording too short to
     * finalize is deleted.
     */
    fun stopRecording(): File? {
        val media = recorder ?: return null
        val file = output
        recorder = null
        output = null
        return try {
            media.stop()
            file
        } catch (e: RuntimeException) {
            file?.delete()
            null
        } finally {
            media.release()
        }
    }
}
