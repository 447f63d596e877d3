/*
 * Turns a ProtectionEvent into the four parent-facing strings of a ProtectionEventExplanation. Two
 * issues, "removal_request" and "approved_change", get fixed wording chosen by the event's detail.
 * Every other issue is looked up in a per-component table, where the event's active flag picks the
 * loss or recovery sentence. An issue missing from the table gets generic wording with a label
 * built from the issue key. The notified set is a separate list of issues that get their own
 * notification, and explain does not read it: location, background_location, microphone,
 * notifications, restriction_interrupted and removal_request are explained but not in that set.
 */
package com.melrelia.messagingapp.tamper

/** Maps a [ProtectionEvent] to the wording shown to the parent. */
object ProtectionEventText {

    /**
     * Holds the wording for one component. The loss sentence is shown when the event is active,
     * meaning the protection is missing, and the recovery sentence when it is not; label, impact
     * and advice are the same in both cases.
     */
    private data class Entry(
        val label: String,
        val loss: String,
        val recovery: String,
        val impact: String,
        val advice: String,
    )

    /**
     * Keys must equal ProtectionEvent.issue exactly. "device_admin" and
     * "device_admin_disable_requested" share a label, but the second describes only the opening of
     * the deactivation dialog, so its impact points to the first as the confirmation.
     */
    private val components = mapOf(
        "overlay" to Entry(
            "Display over other apps",
            "Display over other apps was switched off",
            "Display over other apps was restored",
            "Lock and limit screens may not cover ordinary apps.",
            "On the child's phone, open Android Settings → Apps → FamSafe → Display over other apps.",
        ),
        "accessibility" to Entry(
            "Accessibility service",
            "FamSafe Accessibility was switched off",
            "FamSafe Accessibility was restored",
            "Foreground-app detection and fallback enforcement may be unavailable.",
            "Review FamSafe under Android Accessibility settings and turn it on again if you both agree.",
        ),
        "usage_access" to Entry(
            "Usage access",
            "Usage access was switched off",
            "Usage access was restored",
            "Screen-time totals and app limits may be incomplete.",
            "Review FamSafe under Android Usage access settings.",
        ),
        "device_admin" to Entry(
            "Device Administrator",
            "Device Administrator was deactivated",
            "Device Administrator is active again",
            "Android's extra confirmation before a standard uninstall is no longer there. "
                + "This confirms deactivation only; it does not show that FamSafe was or will be uninstalled.",
            "Talk with your child. To restore it, they must accept Android's Device Admin consent screen from FamSafe.",
        ),
        "device_admin_disable_requested" to Entry(
            "Device Administrator",
            "Android's \"deactivate Device Administrator\" dialog was opened",
            "The deactivation request ended",
            "This is a request only. Deactivation is confirmed by a separate \"Device Administrator was deactivated\" alert; whether FamSafe is later uninstalled cannot be observed.",
            "Talk with your child. If you agree, approve their request in FamSafe or share a one-time guardian PIN.",
        ),
        "enforcement_service" to Entry(
            "Restriction service",
            "The restriction service stopped running",
            "The restriction service is running again",
            "Manual locks, bedtime, Routines and daily limits may be interrupted.",
            "Open FamSafe on the child's phone and review missing permissions.",
        ),
        "background_service" to Entry(
            "Location reporting service",
            "The location service stopped",
            "The location service is running again",
            "Location and safety updates may be delayed. This is not evidence of an uninstall.",
            "Open FamSafe on the child's phone and review location and background settings.",
        ),
        "restriction_unavailable" to Entry(
            "Device restriction",
            "An active restriction could not be enforced",
            "Restriction enforcement recovered",
            "A manual lock, bedtime, Routine or daily limit may currently not be applied.",
            "Open FamSafe on the child's phone, restore the missing permissions and check the next device report.",
        ),
        "restriction_interrupted" to Entry(
            "Device restriction",
            "A restriction stepped aside for Android Settings or permission screens",
            "The device left Android system controls",
            "Android's own controls stay reachable during a restriction; ordinary apps remain restricted while enforcement is available.",
            "Check the current permission status. FamSafe cannot block Android's own controls.",
        ),
        "location" to Entry(
            "Location",
            "Location permission or location services were switched off",
            "Location is available again",
            "Accurate location and safe-zone updates may be unavailable.",
            "Review FamSafe's location permission and Android location services.",
        ),
        "background_location" to Entry(
            "Background location",
            "Background location was switched off",
            "Background location was restored",
            "Location updates may be delayed while FamSafe is in the background.",
            "Review FamSafe's location permission.",
        ),
        "microphone" to Entry(
            "Microphone",
            "Microphone permission was switched off",
            "Microphone permission was restored",
            "Voice messages and calls may not record audio.",
            "Review the microphone permission when voice features are needed.",
        ),
        "notifications" to Entry(
            "Notifications",
            "FamSafe notifications were switched off",
            "FamSafe notifications were restored",
            "Safety and service notifications may not be shown on the child's phone.",
            "Review FamSafe's notification settings on the child's phone.",
        ),
    )

    /** Explanation for [event] using only reported state. */
    fun explain(event: ProtectionEvent): ProtectionEventExplanation {
        // Handled before the table lookup because this issue has no entry in components; without
        // this branch it would fall through to the generic unknown-issue wording. Here detail, not
        // active, selects the sentence.
        if (event.issue == "removal_request") {
            // Any other detail, including null, gives the neutral "The request changed".
            val observed = when (event.detail) {
                "requested" -> "Your child asked for permission to remove FamSafe protection"
                "approved" -> "A guardian approved the request"
                "declined" -> "A guardian declined the request"
                "cancelled" -> "Your child cancelled the request"
                else -> "The request changed"
            }
            // Impact and advice are fixed for every detail; only observed varies.
            return ProtectionEventExplanation(
                component = "Uninstall-permission request",
                observed = observed,
                impact = "A request changes nothing by itself. Protection changes only if a guardian approves and the child's phone then uses that approval once.",
                advice = "Open the request to approve or decline. Unanswered requests expire after 15 minutes.",
            )
        }
        // Also absent from the table, yet listed in notified, so it needs its own branch to get
        // specific wording.
        if (event.issue == "approved_change") {
            // Only the exact detail "guardian_request" counts as an approved request; any other
            // value, null included, is worded as a one-time PIN use.
            val observed = if (event.detail == "guardian_request") {
                "An approved request was used on the child's phone"
            } else {
                "A one-time guardian PIN was used on the child's phone"
            }
            return ProtectionEventExplanation(
                component = "Guardian-approved change",
                observed = observed,
                impact = "The phone used a guardian's approval. Device Administrator status is awaiting confirmation. A separate device alert confirms deactivation; whether FamSafe is later uninstalled cannot be observed.",
                advice = "Review the latest device report. If Device Administrator is switched off, restoring it needs your child's Android consent.",
            )
        }
        // The lookup is exact and case-sensitive, so "Overlay" would not match "overlay".
        val entry = components[event.issue]
        if (entry == null) {
            // The label is derived from the key: "battery_saver" becomes "Battery saver", because
            // underscores turn into spaces and only the first character is uppercased. An empty
            // issue gives an empty label. The active flag is ignored here.
            return ProtectionEventExplanation(
                component = event.issue.replace('_', ' ').replaceFirstChar { it.uppercase() },
                observed = "A protection component reported a change",
                impact = "Protection status is unknown.",
                advice = "Refresh and review the child's phone.",
            )
        }
        // For example, issue "overlay" with active = true gives "Display over other apps was
        // switched off", and with active = false gives "Display over other apps was restored".
        return ProtectionEventExplanation(
            component = entry.label,
            observed = if (event.active) entry.loss else entry.recovery,
            impact = entry.impact,
            advice = entry.advice,
        )
    }

    /** Issues that warrant a dedicated per-event notification. */
    val notified: Set<String> = setOf(
        "device_admin", "device_admin_disable_requested", "overlay", "usage_access",
        "accessibility", "enforcement_service", "background_service",
        "restriction_unavailable", "approved_change",
    )
}
