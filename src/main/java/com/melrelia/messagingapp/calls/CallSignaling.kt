/*
 * Stateless helpers that turn call signaling data into JSON and back. Incoming push maps are
 * checked and reduced to a small payload, and `peerId`, `callerName` and `description` then read
 * values from such payloads. Outgoing messages start from `envelope`, which sets the recipient.
 */
package com.melrelia.messagingapp.calls

import java.util.UUID
import org.json.JSONObject

object CallSignaling {
    /**
     * Strings that are not valid JSON, and any other type, give null instead of throwing.
     */
    fun payload(value: Any?): JSONObject? = when (value) { is JSONObject -> value; is String -> runCatching { JSONObject(value) }.getOrNull(); else -> null }
    /**
     * Values that are not strings, blank strings and the literal text "null" all count as absent.
     */
    private fun text(payload: JSONObject, field: String): String? = (payload.opt(field) as? String)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Rejects text that starts like a JSON object or array, so serialized data is never shown as a
     * name.
     */
    private fun callerNameOf(value: String?): String? = value?.trim()?.takeIf {
        it.isNotEmpty() && it != "null" && !it.startsWith("{") && !it.startsWith("[")
    }

    /**
     * Falls back in order: callerName, caller_name, the cached name, then the peer id. For
     * example, callerName "{...}" with cachedName " Ann " gives "Ann".
     */
    fun callerName(payload: JSONObject, cachedName: String?, peerId: String): String = callerNameOf(text(payload, "callerName"))
        ?: callerNameOf(text(payload, "caller_name"))
        ?: callerNameOf(cachedName)
        ?: peerId

    fun incomingPush(data: Map<String, String>, ownerId: String, sentTime: Long, now: Long): JSONObject? {
        // Pushes older than a minute are stale
        if (sentTime > 0L && now - sentTime > 60_000L) return null
        val recipient = data["recipientId"] ?: data["recipient_id"]
        // A missing recipient is accepted, and the id is compared without regard to case.
        if (recipient != null && !recipient.equals(ownerId, true)) return null
        val callerId = data["callerId"] ?: data["sender_id"] ?: return null
        // Only exact "true" or "false" are accepted. Any other value, such as "1", drops the whole
        // push.
        val isVideoCall = (data["isVideoCall"] ?: data["is_video_call"])?.toBooleanStrictOrNull() ?: return null
        return JSONObject().put("callerId", callerId).put("isVideoCall", isVideoCall)
            .also { result ->
                data["call_id"]?.let { result.put("call_id", it) }
                data["group_id"]?.takeIf(String::isNotBlank)?.let { result.put("group_id", it) }
                val name = data["callerName"] ?: data["caller_name"]
                if (name != null) result.put("callerName", name)
            }
            .takeIf { peerId(it) != null && !callerId.equals(ownerId, true) }
    }
    /**
     * Parses the id as a UUID and prints it back, so short forms such as "1-2-3-4-5" do not match
     * and are rejected. Result is lowercase.
     */
    fun peerId(payload: JSONObject): String? = text(payload, "callerId")?.takeIf { runCatching { UUID.fromString(it).toString().equals(it, ignoreCase = true) }.getOrDefault(false) }?.lowercase()
    fun description(payload: JSONObject, field: String, type: String): String? {
        val raw = payload.opt(field)
        if (raw is String) return raw.takeIf(String::isNotBlank)
        // A plain string is accepted without a type check. The object form needs a matching type
        // and a non-blank sdp.
        if (raw is JSONObject) return (raw.opt("sdp") as? String)?.takeIf { text(raw, "type") == type && it.isNotBlank() }
        return null
    }
    fun envelope(peer: String): JSONObject = JSONObject().put("recipientId", peer)
    fun descriptionMessage(peer: String, field: String, type: String, sdp: String): JSONObject = envelope(peer).put(field, JSONObject().put("type", type).put("sdp", sdp))
}
