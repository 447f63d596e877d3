/*
 * Clears the story-uploading flag, switching to the main dispatcher before writing the Compose
 * state.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun resetUploadingStory(
    isUploadingStory: MutableState<Boolean>
) {
    withContext(Dispatchers.Main) {
        isUploadingStory.value = false
    }
}
