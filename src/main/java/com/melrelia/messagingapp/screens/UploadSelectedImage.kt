/*
 * Uploads a picked image and sends it as a message to the selected group or user. It checks the
 * MIME type, reads the bytes through EncryptedChatAttachment.readLimited, uploads them with the
 * token, then calls sendImageMessage on the main thread. Any exception is logged and shown through
 * showUploadFailure on the main thread.
 */
package com.melrelia.messagingapp.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.crypto.EncryptedChatAttachment
import com.melrelia.messagingapp.local.ChatDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun uploadSelectedImage(
    context: android.content.Context,
    selectedUri: Uri,
    token: String,
    selectedGroup: MutableState<GroupDto?>,
    selectedUser: MutableState<UserDto?>,
    dbHelper: ChatDatabaseHelper,
    chatUpdateTrigger: MutableLongState
) {
    try {
        // A null type defaults to image/jpeg and so passes the check; a context that is not a
        // ComponentActivity makes the cast throw.
        val mimeType = (context as ComponentActivity).contentResolver.getType(selectedUri) ?: "image/jpeg"
        val supportedImageTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif")
        if (mimeType !in supportedImageTypes) throw IllegalArgumentException("Unsupported image format")

        // A null stream throws and lands in the catch; use closes the stream even if reading
        // fails.
        val inputStream = context.contentResolver.openInputStream(selectedUri)!!
        val bytes = inputStream.use { EncryptedChatAttachment.readLimited(it) }

        val downloadUrl = EncryptedChatAttachment.upload(context, bytes, mimeType, "IMAGE", token)

        withContext(Dispatchers.Main) {
            sendImageMessage(downloadUrl, Ref.ObjectRef<MutableState<GroupDto?>>().apply { element = selectedGroup }, Ref.ObjectRef<MutableState<UserDto?>>().apply { element = selectedUser }, dbHelper, chatUpdateTrigger)
        }
    } catch (e: Exception) {
        android.util.Log.e("FirebaseUpload", "Failed to upload image", e)
        withContext(Dispatchers.Main) { showUploadFailure(context, e) }
    }
}
