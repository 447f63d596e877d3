/*
 * Flips a user's mute flag on the server with a blocking PUT and changes the local state only
 * after a successful response.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun toggleMute(
    token: String,
    userId: String,
    isMuted: MutableState<Boolean>
) {
    try {
        // The request carries the inverse of the current state, so a current false sends
        // {"mute":true}.
        val newMuteState = !isMuted.value

        val client = AuthHttp.base // OkHttpClient

        val json = Gson().toJson(mapOf("mute" to newMuteState))
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("${AppConfig.BASE_URL}api/users/$userId/mute")
            .put(body)
            .addHeader("Authorization", "Bearer $token")
            .build()

        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // The state is written on the main dispatcher, and a non-2xx reply skips this
                // write without any message.
                withContext(Dispatchers.Main) {
                    isMuted.value = newMuteState
                }
            }
        }

    } catch (e: Exception) {
        // A failure is only logged, and isMuted keeps its previous value.
        Log.e("Admin", "Failed to toggle mute", e)
    }
}
