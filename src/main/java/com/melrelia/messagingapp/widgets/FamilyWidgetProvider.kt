/*
 * Keeps the family widget filled: on update it draws at once from locally stored data, then
 * fetches friends and family locations for the signed-in account on a background coroutine, stores
 * them and draws again. renderAll builds one RemoteViews per placed widget from FamilyWidgetStore.
 * On Android 12 and later the rows go in as an in-memory collection; older versions get them from
 * FamilyWidgetService. refresh runs both requests in parallel and drops the results if the stored
 * user or token changed meanwhile.
 */
package com.melrelia.messagingapp.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.ContactCache
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** FamSafe widgetinin yaşam döngüsü ve eşzamanlanan aile verisi. */
class FamilyWidgetProvider : AppWidgetProvider() {

    /**
     * The first render uses stored data, so the widget shows something before the network answers.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        renderAll(context)
        // goAsync keeps the broadcast alive after onUpdate returns, so finish must run on every
        // path, and the nested finally below ensures that.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The 8-second limit spans both requests, and withTimeout signals expiry by
                // throwing an Exception subtype. A failure or timeout therefore ends in the same
                // log-and-redraw path.
                withTimeout(8_000) { refresh(context.applicationContext) }
            } catch (socket: Exception) {
                Log.w("FamilyWidget", "Could not refresh family status", socket)
            } finally {
                // Redraws whether refresh succeeded or not, and the inner finally releases the
                // broadcast even if rendering throws.
                try { renderAll(context) } finally {
                    pending.finish()
                }
            }
        }
    }

    companion object {
        /** Yerel önbelleğe dayanarak refresh beklemeden çocuk listesini çizer. */
        fun renderAll(context: Context) {
            val widget = AppWidgetManager.getInstance(context)
            val ids = widget.getAppWidgetIds(
                ComponentName(context, FamilyWidgetProvider::class.java),
            )
            // With no widget placed there is nothing to update, so the store is never read.
            if (ids.isEmpty()) return
            val kids = FamilyWidgetStore.children(context)
            for (widgetId in ids) {
                val views = RemoteViews(context.packageName, R.layout.family_widget)
                views.setTextViewText(R.id.widget_message, FamilyWidgetStore.message(context))
                views.setEmptyView(R.id.widget_children, R.id.widget_empty)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val items = RemoteViews.RemoteCollectionItems.Builder()
                        .setHasStableIds(false)
                        .setViewTypeCount(1)
                    // The list position serves as the item id, so three children get ids 0, 1 and
                    // 2. That is why stable ids are turned off.
                    for ((index, kid) in kids.withIndex()) {
                        items.addItem(index.toLong(), row(context, kid))
                    }
                    views.setRemoteAdapter(R.id.widget_children, items.build())
                } else {
                    // Before Android 12 the service supplies the rows, and the notify call after
                    // updateAppWidget makes it reload them.
                    @Suppress("DEPRECATION")
                    views.setRemoteAdapter(
                        R.id.widget_children,
                        Intent(context, FamilyWidgetService::class.java),
                    )
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes every widget id share one
                // PendingIntent.
                views.setOnClickPendingIntent(
                    R.id.widget_title,
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                // Empty when no user is stored, which gives an SOS URI ending in an empty segment.
                val owner = SessionManager.getUserId(context).orEmpty()
                // The owner goes into the data URI because extras do not count in Intent equality.
                // Each owner thus gets its own PendingIntent rather than overwriting another's
                // extras.
                val sos = Intent(context, WidgetSosReceiver::class.java)
                    .setAction("com.melrelia.messagingapp.widget.SOS")
                    .setData(Uri.parse(
                        "famsafe://widget/sos/" + Uri.encode(owner),
                    ))
                    .putExtra("owner", owner)
                views.setOnClickPendingIntent(
                    R.id.widget_sos,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        sos,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                widget.updateAppWidget(widgetId, views)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    @Suppress("DEPRECATION")
                    widget.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_children)
                }
            }
        }

        internal fun row(context: Context, kid: WidgetChild): RemoteViews {
            val row = RemoteViews(context.packageName, R.layout.family_widget_child)
            row.setTextViewText(R.id.widget_child_name, kid.name)
            // A null battery shows "—%", and 42 shows "42%".
            row.setTextViewText(R.id.widget_child_battery, kid.battery?.let { "$it%" } ?: "—%")
            row.setTextViewText(R.id.widget_child_status, if (kid.online) "● Online" else "● Offline")
            row.setTextColor(R.id.widget_child_status, Color.parseColor(if (kid.online) "#047857" else "#64748B"))
            return row
        }

        /** Kişi önbelleğiyle konum anlık görüntüsünü hesap değişmeden günceller. */
        private suspend fun refresh(context: Context) = coroutineScope {
            // With no stored user or token, nothing is fetched and the cache stays as it was.
            val owner = SessionManager.getUserId(context) ?: return@coroutineScope
            val bearer = SessionManager.getToken(context) ?: return@coroutineScope
            // The 6-second limit applies to each call and sits inside the outer 8-second limit.
            val client = AuthHttp.newBuilder()
                .callTimeout(6, TimeUnit.SECONDS)
                .build()
            val api = Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApiService::class.java)
            // Strips any stored "Bearer " prefix before adding one, so "Bearer abc" and "abc" both
            // become "Bearer abc".
            val auth = "Bearer ${bearer.removePrefix("Bearer ").trim()}"
            // Both calls run at once inside coroutineScope, so an exception from either cancels
            // the other and reaches onUpdate's catch.
            val friendsTask = async { api.getFriends(auth) }
            val locationsTask = async { api.getFamilyLocations(auth) }
            val friendResponse = friendsTask.await()
            val locationResponse = locationsTask.await()
            // If the user or token changed during the requests, the responses belong to another
            // session and are dropped unsaved.
            if (owner != SessionManager.getUserId(context) ||
                bearer != SessionManager.getToken(context)
            ) return@coroutineScope
            // An unsuccessful or empty response leaves the previous cached data in place.
            if (friendResponse.isSuccessful) {
                friendResponse.body()?.let { ContactCache.save(context, owner, it) }
            }
            if (locationResponse.isSuccessful) {
                locationResponse.body()?.let { FamilyWidgetStore.locations(context, owner, it) }
            }
        }
    }
}
