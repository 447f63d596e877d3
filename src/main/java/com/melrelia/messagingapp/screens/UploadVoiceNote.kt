/*
 * Uploads a recorded voice note as an encrypted attachment. On success it sends the media message
 * and bumps the chat update trigger on the main dispatcher. Failures are logged and shown as a
 * toast.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.crypto.EncryptedChatAttachment
import com.melrelia.messagingapp.local.ChatDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun uploadVoiceNote(
    context: Context,
    audioFile: File,
    cleanToken: String,
    targetId: String,
    isGroupChat: Boolean,
    dbHelper: ChatDatabaseHelper,
    chatUpdateTrigger: MutableLongState,
    isUploadingAudio: MutableState<Boolean>
) {
    try {
        // The whole recording is read into memory before encryption and upload.
        val fileBytes = audioFile.readBytes()
        val uploadResult = EncryptedChatAttachment.upload(
            context,
            fileBytes,
            "audio/mp4",
            "VOICE",
            cleanToken
        )

        withContext(Dispatchers.Main) {
            sendMediaMessage(uploadResult, targetId, isGroupChat, dbHelper)
            // Writing the current time gives the state a new value that observers can read as a
            // refresh signal.
            chatUpdateTrigger.longValue = System.currentTimeMillis()
        }
    } catch (e: Exception) {
        Log.e("VoiceUpload", "Failed to upload voice note", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Network error uploading audio", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // This runs on success and on failure, so the temporary recording is always removed and
        // the uploading flag always cleared.
        audioFile.delete()
        withContext(Dispatchers.Main) { isUploadingAudio.value = false }
    }
}
