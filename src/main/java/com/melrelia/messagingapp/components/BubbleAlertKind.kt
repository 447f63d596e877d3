/*
 * Kinds of alert a message bubble can carry; safe-zone texts are sorted into arrival or departure
 * by keyword.
 */
package com.melrelia.messagingapp.components

enum class BubbleAlertKind {
    NORMAL,
    SAFE_ZONE_ARRIVAL,
    SAFE_ZONE_DEPARTURE,
    LOW_BATTERY,
    SOS;

    companion object {
        fun fromSafeZoneText(text: String): BubbleAlertKind {
            val lower = text.lowercase()
            // Keywords match anywhere, case-insensitively; any text without one, including empty
            // text, counts as an arrival.
            return if (lower.contains("left") || lower.contains("depart") || lower.contains("exit")) {
                SAFE_ZONE_DEPARTURE
            } else {
                SAFE_ZONE_ARRIVAL
            }
        }
    }
}
