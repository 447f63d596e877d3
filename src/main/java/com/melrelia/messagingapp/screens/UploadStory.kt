/*
 * Uploads a chosen image to Firebase Storage, asks the backend to create a story that points at
 * its download URL, and merges the returned story group into the shared stories list. Storage and
 * network calls run on the caller's dispatcher, while every state write and toast is switched onto
 * the main dispatcher. Server errors and thrown exceptions both end in a log entry and a toast,
 * and the uploading flag is reset to false however the call ends.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.CreateStoryRequest
import com.melrelia.messagingapp.api.StoryDto
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun uploadStory(
    selectedUri: Uri,
    apiService: com.melrelia.messagingapp.api.AuthApiService,
    cleanToken: String,
    pendingStoryCaption: MutableState<String>,
    currentUserId: String,
    stories: SnapshotStateList<StoryDto>,
    context: Context,
    currentUsername: MutableState<String>,
    currentUserProfilePic: MutableState<String>,
    isUploadingStory: MutableState<Boolean>
) {
    try {
        // A random UUID name gives each upload its own object path.
        val storageRef = FirebaseStorage.getInstance().reference
            .child("stories/${UUID.randomUUID()}.jpg")
        storageRef.putFile(selectedUri).await()
        // The download URL is requested only after the upload finishes.
        val downloadUrl = storageRef.downloadUrl.await().toString()

        // A blank caption such as "  " is sent as null.
        val captionText = pendingStoryCaption.value.takeIf { it.isNotBlank() }

        // Location and display duration are fixed values, not read from the device.
        val storyReq = CreateStoryRequest(
            mediaUrl = downloadUrl,
            caption = captionText,
            latitude = 51.5072,
            longitude = 0.1276,
            displayDuration = 84
        )

        val response = apiService.createStory("Bearer $cleanToken", storyReq)
        if (response.isSuccessful && response.body() != null) {
            withContext(Dispatchers.Main) {
                val newStory = response.body()!!
                // A group owned by the current user replaces any existing group for that user and
                // moves to the front.
                if (newStory.user_id == currentUserId) {
                    stories.removeAll { it.user_id == currentUserId }
                    stories.add(0, newStory)
                } else {
                    // Otherwise the newest item is prepended to the user's existing group, and the
                    // local name and picture are kept. first() throws on an empty list, which
                    // lands in the catch.
                    val idx = stories.indexOfFirst { it.user_id == currentUserId }
                    if (idx != -1) {
                        val old = stories[idx].stories.toMutableList()
                        old.add(0, newStory.stories.first())
                        stories[idx] = newStory.copy(
                            stories = old,
                            username = currentUsername.value,
                            profile_pic_url = currentUserProfilePic.value
                        )
                    } else {
                        stories.add(
                            0, newStory.copy(
                                username = currentUsername.value,
                                profile_pic_url = currentUserProfilePic.value
                            )
                        )
                    }
                }
                // The caption is cleared only on success, so a failed upload keeps the typed text.
                pendingStoryCaption.value = ""
                Toast.makeText(context, "Story added!", Toast.LENGTH_SHORT).show()
            }
        } else {
            val errBody = response.errorBody()?.string() ?: "Unknown error"
            Log.e("StoryUpload", "Server error: $errBody")
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Server error: ${response.code()} - ${response.message()}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    } catch (e: Exception) {
        Log.e("StoryUpload", "Failed to upload story", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Upload failed: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    } finally {
        // This runs after success, server error or exception alike.
        withContext(Dispatchers.Main) { isUploadingStory.value = false }
    }
}
