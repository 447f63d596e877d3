package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.CreateNoticeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes the current notice message.
 *
 * @param context context used to show toasts
 * @param apiService API used to send the notice
 * @param cleanToken the Bearer token
 * @param noticeMessage MutableState<String> holding the message
 * @param isSendingNotice MutableState<Boolean> to track sending state
 */
suspend fun publishNotice(
    context: Context,
    apiService: AuthApiService,
    cleanToken: String,
    noticeMessage: MutableState<String>,
    isSendingNotice: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            apiService.sendNotice(
                "Bearer $cleanToken",
                CreateNoticeRequest(noticeMessage.value)
            )
        }
        // Unlike sendGlobalAlert, the message text is kept after a successful publish.
        if (response.isSuccessful) {
            Toast.makeText(context, "Notice Published!", Toast.LENGTH_SHORT).show()
        } else {
            // The error body is read but its content is not shown
            response.errorBody()?.string()
            // code() is the HTTP status, for example 403, and the longer toast gives time to read
            // it.
            Toast.makeText(context, "Failed to publish: Error ${response.code()}", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Only thrown exceptions such as I/O failures reach here, because HTTP error statuses are
        // handled above.
        Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show()
    } finally {
        // Always resets the flag.
        isSendingNotice.value = false
    }
}
