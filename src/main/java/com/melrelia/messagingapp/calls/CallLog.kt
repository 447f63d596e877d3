/*
 * Models a call-log message carried as JSON. The parse method decodes the content and checks each
 * field, returning null if any field is rejected or decoding throws. The text method renders a log
 * as a one-line summary whose wording depends on its status.
 */
package com.melrelia.messagingapp.calls

import com.google.gson.Gson
import java.util.UUID

data class CallLog(
    val type: String = "call_log",
    val media: String,          // voice | video
    val status: String,         // missed | ongoing | completed
    val duration: Int,          // seconds
    val call_id: String
) {
    fun text(): String {
        return when {
            status == "missed" -> "Missed $media call"
            status == "ongoing" -> "${media.replaceFirstChar { it.uppercase() }} call in progress"
            else -> {
                // Formats seconds as minutes and two-digit seconds, e.g. 125 becomes 2:05; minutes
                // never roll over into hours.
                val dur = "${duration / 60}:${(duration % 60).toString().padStart(2, '0')}"
                "${media.replaceFirstChar { it.uppercase() }} call: $dur"
            }
        }
    }

    companion object {
        // Returns null unless the JSON is a valid call log with a UUID call id.
        fun parse(content: String): CallLog? {
            return try {
                val log = Gson().fromJson(content, CallLog::class.java) ?: return null
                if (log.type != "call_log") return null
                if (log.media !in setOf("voice", "video")) return null
                if (log.status !in setOf("missed", "ongoing", "completed")) return null
                if (log.duration < 0) return null
                // Only whether call_id parses as a UUID matters; the parsed value is discarded.
                runCatching { UUID.fromString(log.call_id) }.getOrNull() ?: return null
                log
            } catch (e: Exception) {
                null
            }
        }
    }
}
