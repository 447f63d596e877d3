/*
 * Turns a press and hold into a voice note: holding records audio, and releasing either uploads
 * the file in the background or discards it. The shared isRecording and isUploadingAudio flags
 * make new presses ignored while a recording or upload is running. Without microphone permission,
 * a press asks for the permission instead of recording.
 */
package com.melrelia.messagingapp.screens

import android.Manifest
import android.content.Context
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

import com.melrelia.messagingapp.local.ChatDatabaseHelper
import com.melrelia.messagingapp.utils.VoiceRecorderManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun PointerInputScope.voiceNoteGesture(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    voiceRecorder: VoiceRecorderManager,
    haptic: HapticFeedback,
    coroutineScope: CoroutineScope,
    context: Context,
    isUploadingAudio: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    hasRecordAudioPermission: MutableState<Boolean>,
    cleanToken: String,
    targetId: String,
    isGroupChat: Boolean,
    dbHelper: ChatDatabaseHelper,
    chatUpdateTrigger: MutableLongState,
) {
    detectTapGestures(onPress = {
        if (isUploadingAudio.value || isRecording.value) return@detectTapGestures
        if (!hasRecordAudioPermission.value) {
            // The press ends here without recording, so the user has to press again after the
            // permission state changes.
            launcher.launch(Manifest.permission.RECORD_AUDIO)
            return@detectTapGestures
        }

        isRecording.value = true
        voiceRecorder.startRecording()
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)

        val successfulHold = tryAwaitRelease()
        isRecording.value = false

        val audioFile = voiceRecorder.stopRecording()

        if (successfulHold && audioFile != null && audioFile.exists() && audioFile.length() > 0L) {
            // This is set before launching so that later presses are ignored, and uploadVoiceNote
            // receives the same flag.
            isUploadingAudio.value = true
            // The upload runs in the caller's scope on the IO dispatcher, so it continues after
            // this press handler returns.
            coroutineScope.launch(Dispatchers.IO) {
                uploadVoiceNote(
                    context,
                    audioFile,
                    cleanToken,
                    targetId,
                    isGroupChat,
                    dbHelper,
                    chatUpdateTrigger,
                    isUploadingAudio
                )
            }
        } else {
            audioFile?.delete() // Clean up the failed recording
            // This runs when the press was cancelled rather than released, or when the recorder
            // produced no file or an empty one.
            Toast.makeText(context, "Hold down longer to record", Toast.LENGTH_SHORT).show()
        }
    })
}
