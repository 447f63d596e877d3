package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.CreateNoticeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the current notice by sending an empty one.
 *
 * @param context context used to show toasts
 * @param apiService API used to send the notice
 * @param cleanToken the Bearer token
 * @param noticeMessage MutableState<String> holding the notice text
 * @param isSendingNotice MutableState<Boolean> tracking send state
 */
suspend fun clearNotice(
    context: Context,
    apiService: AuthApiService,
    cleanToken: String,
    noticeMessage: MutableState<String>,
    isSendingNotice: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            // An empty notice text is what clears the notice.
            apiService.sendNotice(
                "Bearer $cleanToken",
                CreateNoticeRequest("")
            )
        }
        // A non-successful response shows no toast and leaves noticeMessage unchanged, so only the
        // flag is reset.
        if (response.isSuccessful) {
            Toast.makeText(context, "Notice Cleared", Toast.LENGTH_SHORT).show()
            noticeMessage.value = ""
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error clearing notice", Toast.LENGTH_SHORT).show()
    } finally {
        // Resets the flag on every outcome, including exceptions.
        isSendingNotice.value = false
    }
}
