/*
 * Keeps, for each signed-in owner, a JSON object in private shared preferences that maps child ids
 * to their last battery level and online state, plus a short-lived SOS caption. The synchronized
 * writers parse the owner's JSON, update child entries, write it back with apply, then redraw
 * every widget through FamilyWidgetProvider.renderAll; the lock keeps these read-modify-write
 * steps from interleaving. children joins this snapshot with cached contacts that can be
 * monitored, and message picks the widget caption.
 */
package com.melrelia.messagingapp.widgets

import android.content.Context
import android.content.SharedPreferences
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.utils.ContactCache
import com.melrelia.messagingapp.utils.SessionManager
import org.json.JSONObject

/** Per-owner cache of children's battery and presence for the family widget. */
object FamilyWidgetStore {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("family_widget", Context.MODE_PRIVATE)

    @Synchronized
    fun location(context: Context, owner: String, userId: String, battery: Int?) {
        // Updates for any owner other than the current session user, or for a blank child id, are
        // dropped.
        if (owner != SessionManager.getUserId(context) || userId.isBlank()) return
        val all = JSONObject(prefs(context).getString(owner, "{}") ?: "{}")
        val child = all.optJSONObject(userId) ?: JSONObject()
        // A null or out-of-range battery leaves any earlier value in place, though an empty child
        // entry is still created.
        if (battery != null && battery in 0..100) child.put("battery", battery)
        all.put(userId, child)
        prefs(context).edit().putString(owner, all.toString()).apply()
        FamilyWidgetProvider.renderAll(context)
    }

    @Synchronized
    fun locations(context: Context, owner: String, locations: List<LocationDto>) {
        if (owner != SessionManager.getUserId(context)) return
        val all = JSONObject(prefs(context).getString(owner, "{}") ?: "{}")
        locations.forEach { location ->
            val child = all.optJSONObject(location.userId) ?: JSONObject()
            location.batteryLevel?.takeIf { it in 0..100 }?.let { child.put("battery", it) }
            all.put(location.userId, child)
        }
        prefs(context).edit().putString(owner, all.toString()).apply()
        FamilyWidgetProvider.renderAll(context)
    }

    fun presence(context: Context, owner: String, userId: String, status: String) =
        presences(context, owner, mapOf(userId to status))

    @Synchronized
    fun presences(context: Context, owner: String, statuses: Map<String, String>) {
        if (owner != SessionManager.getUserId(context)) return
        val all = JSONObject(prefs(context).getString(owner, "{}") ?: "{}")
        // Only non-blank ids with exactly "online" or "offline" are applied; other statuses are
        // ignored.
        statuses.filterKeys { it.isNotBlank() }
            .filterValues { it in setOf("online", "offline") }
            .forEach { (userId, status) ->
                val child = all.optJSONObject(userId) ?: JSONObject()
                // The time is taken from the local clock on receipt; children treats the flag as
                // live for two minutes after it.
                child.put("online", status == "online")
                    .put("presence_at", System.currentTimeMillis())
                all.put(userId, child)
            }
        prefs(context).edit().putString(owner, all.toString()).apply()
        FamilyWidgetProvider.renderAll(context)
    }

    @Synchronized
    fun disconnected(context: Context, owner: String) {
        val all = JSONObject(prefs(context).getString(owner, "{}") ?: "{}")
        // Marks every stored child offline whatever the current session user is; entries that are
        // not JSON objects are skipped.
        all.keys().forEach { all.optJSONObject(it)?.put("online", false) }
        prefs(context).edit().putString(owner, all.toString()).apply()
        FamilyWidgetProvider.renderAll(context)
    }

    /**
     * Returns an empty list when signed out or when the token is blank.
     */
    internal fun children(context: Context): List<WidgetChild> {
        val owner = SessionManager.getUserId(context) ?: return emptyList()
        if (SessionManager.getToken(context).isNullOrBlank()) return emptyList()
        // A corrupt stored blob falls back to an empty object, so rows still appear, just without
        // battery or presence.
        val all = runCatching {
            JSONObject(prefs(context).getString(owner, "{}") ?: "{}")
        }.getOrDefault(JSONObject())
        // Rows come from cached contacts, not from the snapshot, so stored data for a contact
        // without can_monitor is never shown; distinctBy keeps the first contact per id.
        return ContactCache.load(context, owner)
            .filter { it.id != owner && it.can_monitor == true }
            .distinctBy { it.id }
            .map { child ->
                val level = all.optJSONObject(child.id)
                    ?.takeIf { it.has("battery") }
                    ?.optInt("battery")
                    ?.takeIf { it in 0..100 }
                val live = all.optJSONObject(child.id)?.let { row ->
                    val age = System.currentTimeMillis() - row.optLong("presence_at")
                    // Live needs a true online flag and a stamp 0 to 120000 ms old, so a report
                    // from 90 s ago counts, one from 3 min ago or from the future does not, and a
                    // missing stamp reads as 0, giving a huge age.
                    row.optBoolean("online") && age in 0..120_000
                } ?: false
                WidgetChild(child.id, child.username, level, live)
            }
    }

    /**
     * SOS keys are shared by all owners, so sos_owner tags who may see the message.
     */
    fun sosStatus(context: Context, owner: String, message: String) {
        if (owner != SessionManager.getUserId(context)) return
        prefs(context).edit()
            .putString("sos_owner", owner)
            .putString("sos_message", message)
            .putLong("sos_at", System.currentTimeMillis())
            .apply()
        FamilyWidgetProvider.renderAll(context)
    }

    fun message(context: Context): String {
        val owner = SessionManager.getUserId(context) ?: return "Sign in to use family status and SOS"
        if (SessionManager.getToken(context).isNullOrBlank()) return "Sign in to use family status and SOS"
        val store = prefs(context)
        // The SOS text wins for 60 seconds after it was recorded: at 45 s it shows, at 61 s the
        // default caption returns.
        if (store.getString("sos_owner", null) == owner &&
            System.currentTimeMillis() - store.getLong("sos_at", 0L) in 0..60_000
        ) return store.getString("sos_message", "").orEmpty()
        return "Last known battery · live presence when connected"
    }
}
