/*
 * Turns SOS data into the text the app shows: a status line and tone for each guardian, a location
 * summary, the sender's SOS screen, a guardian-side headline and activity-log labels. sosSenderUi
 * is the main path: it calls guardianStatus for each recipient and sosLocationSummary for the
 * event's location, then picks a headline from the phase. Nothing is shared between calls, and
 * recency depends only on the `now` passed in. Clock times come from `time`, which uses the device
 * locale's short time format.
 */
package com.melrelia.messagingapp.sos

import java.text.DateFormat
import java.util.Date

/**
 * Response is checked before delivery, so a guardian marked "responding" shows "On the way" even
 * if delivery is "failed". Any other delivery value, including the DTO default "queued", falls
 * through to "Waiting to send".
 */
fun guardianStatus(r: SosRecipientDto): Pair<String, SosTone> = when {
    r.response == "responding" -> "On the way" to SosTone.Good
    r.response == "withdrawn" -> "No longer responding" to SosTone.Warning
    r.delivery == "viewed" -> "Opened the alert" to SosTone.Good
    r.delivery == "received" -> "Alert received on their phone" to SosTone.Good
    r.delivery == "sent" -> "Sent · not yet confirmed" to SosTone.Waiting
    r.delivery == "failed" -> "Couldn't notify" to SosTone.Warning
    r.delivery == "unavailable" -> "Not reachable right now" to SosTone.Warning
    else -> "Waiting to send" to SosTone.Waiting
}

fun sosLocationSummary(location: SosLocationDto, now: Long = System.currentTimeMillis()): SosLocationSummary {
    // Prefers the latest point over the snapshot taken at send time. If neither exists, it returns
    // a placeholder with null coordinates.
    val point = location.latest ?: location.snapshot
        ?: return SosLocationSummary(
            "No location attached",
            "Location was unavailable when the SOS was sent.",
            null,
            null,
        )
    // Age is null when the point has no timestamp. A future timestamp gives a negative age, which
    // reads as "about a minute ago".
    val age = point.at?.let { now - it }
    val recency = when {
        age == null -> "time unknown"
        age < 120_000L -> "about a minute ago"
        // Minutes are truncated, so an age of 179,999 ms shows "2 min ago". From one hour on, only
        // the clock time is shown.
        age < 3_600_000L -> "${age / 60_000} min ago"
        else -> "at ${time(point.at!!)}"
    }
    // Accuracy is truncated, so 12.7 gives " · within 12 m". With no accuracy the suffix is empty.
    val accuracy = point.accuracy_m?.let { " · within ${it.toInt()} m" } ?: ""
    val label = when {
        // This checks location.latest, not the chosen point, so source is only looked at for the
        // snapshot.
        location.latest != null -> "Updated SOS location"
        point.source == "last_known" -> "Last known location"
        else -> "Location when SOS was sent"
    }
    // For example: "Reported 5 min ago · within 12 m".
    return SosLocationSummary(label, "Reported $recency$accuracy", point.latitude, point.longitude)
}

/**
 * The event is null until the server returns one, so recipients and the guardian rows are empty
 * then.
 */
internal fun sosSenderUi(state: SosSenderState, now: Long = System.currentTimeMillis()): SosSenderUi {
    val event = state.event
    val recipients = event?.recipients.orEmpty()
    val guardians = recipients.map { r ->
        val (label, tone) = guardianStatus(r)
        SosGuardianRow(r.username ?: "Guardian", label, tone)
    }
    // Responders without a username are left out. If every responder lacks one, the Active
    // headline falls back to the delivered count.
    val responders = recipients.filter { it.response == "responding" }.mapNotNull { it.username }
    // Guardians whose phone has confirmed the alert (or who already responded).
    val delivered = recipients.count { it.delivery == "received" || it.delivery == "viewed" || it.response == "responding" }
    val (title, detail) = when (state.phase) {
        SosSenderPhase.Idle -> "No active SOS" to "Your family has not been alerted."
        SosSenderPhase.Sending -> "Sending your SOS…" to "Keep FamSafe open if you can. If you are in danger, call emergency services."
        SosSenderPhase.Unconfirmed -> "SOS not confirmed yet" to (state.error ?: "FamSafe is still trying to reach your family.")
        SosSenderPhase.Cancelling -> "Cancelling your SOS…" to "Your SOS stays active until FamSafe confirms."
        SosSenderPhase.Cancelled -> "SOS cancelled" to "You marked this as a false alarm. Your family has been told."
        SosSenderPhase.Resolved -> "SOS resolved" to (
            if (event?.close_reason == "resolved_by_guardian") "A guardian marked this SOS as resolved."
            else "You told your family you're OK."
        )
        // The order matters: named responders come first, then no recipients, then confirmed
        // deliveries, then the plain sent count. With 3 recipients and 1 received, the headline
        // reads "received by 1 of 3". Active with a null event shows "no guardian could be
        // notified".
        SosSenderPhase.Active -> when {
            responders.isNotEmpty() -> "SOS active · ${responders.joinToString()} ${if (responders.size == 1) "is" else "are"} on the way" to "Stay where you are if it's safe."
            recipients.isEmpty() -> "SOS active · no guardian could be notified" to "Call emergency services or someone nearby if you need help."
            delivered > 0 -> "SOS active · received by $delivered of ${recipients.size}" to "Your family has the alert. Waiting for someone to respond."
            else -> "SOS active · sent to ${recipients.size} ${if (recipients.size == 1) "guardian" else "guardians"}" to "Waiting for a guardian's phone to confirm it arrived."
        }
    }
    // Cancel needs both an active server event and the Active phase. The error is hidden when
    // Unconfirmed because the detail line already carries it.
    return SosSenderUi(
        phase = state.phase,
        headline = title,
        detail = detail,
        started = (event?.created_at ?: state.startedAt)?.let { "Started ${time(it)}" },
        guardians = guardians,
        location = event?.let { sosLocationSummary(it.location, now) }
            ?: SosLocationSummary("Location", "Attached when FamSafe confirms the SOS.", null, null),
        canCancel = event?.active == true && state.phase == SosSenderPhase.Active,
        busy = state.phase == SosSenderPhase.Sending || state.phase == SosSenderPhase.Cancelling,
        error = state.error.takeIf { state.phase != SosSenderPhase.Unconfirmed },
        closed = state.phase == SosSenderPhase.Cancelled || state.phase == SosSenderPhase.Resolved,
    )
}

/**
 * Any state other than active or cancelled counts as closed. Unless a guardian resolved it, the
 * sender is said to be OK.
 */
fun guardianHeadline(event: SosEventDto): String {
    val who = event.owner.username ?: "Your family member"
    return when {
        event.state == "active" -> "$who needs your help"
        event.state == "cancelled" -> "$who cancelled the SOS (false alarm)"
        event.close_reason == "resolved_by_guardian" -> "This SOS was marked resolved"
        else -> "$who says they're OK"
    }
}

/**
 * An unknown kind is shown as its raw string. A missing actor becomes "A guardian".
 */
fun sosActivityLabel(kind: String, actor: String?): String = when (kind) {
    "created" -> "SOS sent"
    "received" -> "${actor ?: "A guardian"}'s phone received the alert"
    "viewed" -> "${actor ?: "A guardian"} opened the alert"
    "responding" -> "${actor ?: "A guardian"} is on the way"
    "withdrawn" -> "${actor ?: "A guardian"} is no longer responding"
    "resolved" -> actor?.let { "Marked resolved by $it" } ?: "Resolved"
    "cancelled" -> "Cancelled as a false alarm"
    "realerted" -> "SOS sent again"
    else -> kind
}

/**
 * Shows only the time of day, so a point older than a day shows no date.
 */
private fun time(at: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))
