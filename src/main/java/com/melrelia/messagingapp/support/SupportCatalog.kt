/*
 * Holds the fixed tables and limits for the support screens. In the category and priority pairs,
 * the wire id comes first and the display text second. The label functions fall back to a default
 * string for ids they do not know.
 */
package com.melrelia.messagingapp.support

object SupportCatalog {

    val categories: List<Pair<String, String>> = listOf(
        "vpn_web_filter" to "Web filtering & VPN",
        "location_tracking" to "Location & breadcrumb trails",
        "screen_time_routines" to "Screen time & Routines",
        "account_billing" to "Account, pairing & billing",
        "notifications_sos" to "Emergency SOS & alerts",
        "general_inquiry" to "General questions",
        "bug_report" to "Bug report & diagnostics"
    )

    val priorities: List<Pair<String, String>> = listOf(
        "low" to "Low",
        "normal" to "Normal",
        "high" to "High",
        "urgent" to "Urgent"
    )

    /**
     * An id that is unknown or empty gives "Support".
     */
    fun categoryLabel(id: String): String =
        categories.firstOrNull { it.first == id }?.second ?: "Support"

    /**
     * A null or unrecognised status falls through to "Unknown".
     */
    fun statusLabel(status: String?): String = when (status) {
        "open" -> "Open"
        "in_progress" -> "In progress"
        "waiting_on_user" -> "Waiting for you"
        "resolved" -> "Resolved"
        "closed" -> "Closed"
        else -> "Unknown"
    }

    /**
     * Lists the same five ids that statusLabel maps, in the same order.
     */
    val statuses: List<String> = listOf(
        "open", "in_progress", "waiting_on_user", "resolved", "closed"
    )

    /** Public ticket number, e.g. FS-TK-000001. */
    fun ticketLabel(number: Long?): String =
        "FS-TK-" + (number ?: 0L).toString().padStart(6, '0')

    /**
     * Length bounds for subject and message text; nothing in this object enforces them.
     */
    const val SUBJECT_MIN = 3
    const val SUBJECT_MAX = 255
    const val MESSAGE_MAX = 10000
}
