/*
 * Turns a push payload into a local notification only after the server confirms it. The payload
 * must name the signed-in user, and that user's fetched request inbox must hold a pending request
 * with the same id addressed to them as parent. Tapping the notification opens MainActivity with
 * the owner extra that FamilyLocationNavigation reads.
 */
package com.melrelia.messagingapp.family

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.api.ParentLocationApi
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FamilyLocationNotifications {
    suspend fun onPush(context: Context, data: Map<String, String>) {
        val session = SessionManager.getSession(context) ?: return
        // Payloads addressed to a different user are dropped.
        if (data["recipient_id"] != session.userId) return
        val requestId = data["request_id"] ?: return
        val api = Retrofit.Builder().client(AuthHttp.base).baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ParentLocationApi::class.java)
        // Removes a stored Bearer prefix before adding one, so it is not repeated in the header.
        val response = api.inbox("Bearer ${session.token.removePrefix("Bearer ")}")
        // Reading the session again skips the notification if the stored session changed while the
        // request was in flight.
        if (!response.isSuccessful || SessionManager.getSession(context) != session) return
        val valid = response.body()?.requests.orEmpty().any {
            it.id == requestId && it.parent_id == session.userId && it.state == "pending"
        }
        if (!valid) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("family_location_requests_v1", "Family location requests", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("family_location_owner", session.userId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request id's hash is both the PendingIntent request code and the notification id, so
        // a repeated push for one request replaces its notification rather than adding another.
        val pending = PendingIntent.getActivity(context, requestId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "family_location_requests_v1")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Family location request")
            .setContentText("Review in Family & sharing. Your location stays private until you approve.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // A SecurityException from notify is swallowed, and nothing is shown.
        try {
            manager.notify(requestId.hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
}
