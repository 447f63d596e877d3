package com.melrelia.messagingapp.sos

import android.content.Context
import android.content.SharedPreferences
import com.melrelia.messagingapp.crypto.CryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

object SosAudioProvenance {
    /**
     * The cap is per account; past it, record drops the oldest ids.
     */
    private const val MAX_IDS = 2000

    @Volatile
    private var appContext: Context? = null

    // Server message ids are UUIDs. Requiring the shape means a row source that
    // is meant to identify an SOS event is never trusted on a value that cannot
    // be one.
    private val uuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    /**
     * The sets keep insertion order, so first() is always the oldest id kept.
     */
    private val cache = HashMap<String, LinkedHashSet<String>>()

    fun attach(context: Context) {
        // The first attach wins, and the application context outlives any activity passed in.
        if (appContext == null) appContext = context.applicationContext
    }

    /**
     * Whether a server row may supply an id to look up.
     *
     * The row proves nothing by itself - it supplies only the id. It must be a
     * 1:1 `sos_audio` row whose id is well-formed, actually addressed to this
     * account, and sent by someone else.
     */
    fun serverRowConfirms(
        owner: String,
        isGroup: Boolean,
        type: String?,
        sosEventId: String?,
        receiverId: String?,
        senderId: String?,
    ): Boolean =
        !isGroup &&
            type == "sos_audio" &&
            sosEventId != null &&
            uuid.matches(sosEventId) &&
            receiverId == owner &&
            senderId != owner

    /**
     * A push may confirm an alert only if its delivered type is `sos_audio`,
     * it is addressed to this account, sent by someone else, and names a
     * well-formed alert id.
     */
    fun pushConfirms(owner: String, type: String?, recipientId: String?, senderId: String?, alertId: String?): Boolean =
        type == "sos_audio" &&
            recipientId == owner &&
            senderId != owner &&
            alertId != null &&
            uuid.matches(alertId)

    /**
     * One gate, used for both the display decision and the save decision, so
     * they cannot be answered differently for the same message. A group message
     * is never treated as SOS audio.
     */
    fun applies(owner: String?, senderId: String, isGroup: Boolean, serverId: String?, confirmed: (String) -> Boolean): Boolean =
        owner != null &&
            !isGroup &&
            senderId != owner &&
            serverId != null &&
            uuid.matches(serverId) &&
            confirmed(serverId)

    /**
     * StateFlow skips equal values, so a counter is bumped rather than a flag set.
     */
    private val _changes = MutableStateFlow(0)

    /**
     * Bumps whenever a confirmation lands or is forgotten. Observers must reread
     * the render state, because the message row does not change when its id is
     * recorded.
     */
    val changes: StateFlow<Int> = _changes

    /**
     * Remember that the SOS event behind this message really happened.
     *
     * Keyed per owning account; at most [MAX_IDS] ids are kept, oldest dropped first.
     */
    fun record(owner: String, serverMessageId: String?) {
        // Malformed ids are never stored, so lookups match only UUID-shaped keys.
        if (serverMessageId == null || !uuid.matches(serverMessageId)) return
        // Before attach, ids are dropped silently.
        val context = appContext ?: return
        val added = synchronized(this) {
            val set = ids(context, owner)
            // A duplicate id changes nothing, so there is no write and no bump.
            if (!set.add(serverMessageId)) return@synchronized false
            // With a cap of 2000, adding the 2001st id evicts the earliest one.
            while (set.size > MAX_IDS) {
                set.remove(set.first())
            }
            // apply() writes asynchronously; readers see the id at once through the cache.
            prefs(context, owner).edit()
                .putString("ids", JSONArray(set.toList()).toString())
                .apply()
            true
        }
        // The counter is bumped outside the lock, and only when an id was new.
        if (added) _changes.value = _changes.value + 1
    }

    /**
     * Forget an account's confirmations, both in memory and in its
     * SharedPreferences file.
     */
    fun forget(owner: String) {
        val context = appContext ?: return
        synchronized(this) {
            cache.remove(owner)
            prefs(context, owner).edit().clear().apply()
        }
        // The counter is bumped even if the account had nothing stored.
        _changes.value = _changes.value + 1
    }

    fun isConfirmed(owner: String, serverMessageId: String): Boolean {
        // Before attach, every id reads as unconfirmed.
        val context = appContext ?: return false
        return synchronized(this) { ids(context, owner).contains(serverMessageId) }
    }

    /**
     * Whether this message is a genuine incoming SOS alert worth surfacing as one.
     *
     * Never trust the leading `[SOS_AUDIO]` string on its own - anyone can send
     * that. Trust is bound to the server message id, not to anything the payload
     * says about itself.
     */
    fun isTrusted(owner: String?, senderId: String, isGroup: Boolean, serverId: String?): Boolean =
        applies(owner, senderId, isGroup, serverId) { isConfirmed(owner!!, it) }

    /**
     * There is one file per account, named through CryptoManager.aliasFor rather than the raw
     * owner.
     */
    private fun prefs(context: Context, owner: String): SharedPreferences =
        context.getSharedPreferences(
            "sos_audio_provenance_${CryptoManager.aliasFor(owner)}",
            Context.MODE_PRIVATE
        )

    // Must run inside synchronized(this): the cache is not thread-safe.
    private fun ids(context: Context, owner: String) = cache.getOrPut(owner) {
        // A missing or unparsable value yields an empty set, so nothing stays trusted.
        val parsed = runCatching { JSONArray(prefs(context, owner).getString("ids", "[]")) }.getOrNull()
        val set = LinkedHashSet<String>()
        if (parsed != null) {
            for (i in 0 until parsed.length()) set.add(parsed.getString(i))
        }
        set
    }
}
