package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.components.RequestPresentation
import com.melrelia.messagingapp.components.SosPresentation
import com.melrelia.messagingapp.sos.SosEventDto
import com.melrelia.messagingapp.sos.guardianHeadline
import com.melrelia.messagingapp.sos.guardianStatus
import com.melrelia.messagingapp.sos.sosActivityLabel
import com.melrelia.messagingapp.sos.sosLocationSummary
import java.text.DateFormat
import java.util.Date

/**
 * The alarm screen's view of a verified event. [responding] is true while this guardian's
 * "on my way" is being sent.
 */
internal fun liveSosPresentation(event: SosEventDto, childName: String, responding: Boolean): SosPresentation {
    val me = event.recipients.firstOrNull { it.you == true }
    val location = sosLocationSummary(event.location)
    return SosPresentation(
        name = event.owner.username ?: childName,
        status = when {
            event.active -> "SOS ACTIVE"
            event.state == "cancelled" -> "SOS CANCELLED"
            else -> "SOS RESOLVED"
        },
        time = time(event.created_at),
        response = when {
            responding -> RequestPresentation.Sending
            me?.response == "responding" -> RequestPresentation.Approved
            me != null -> RequestPresentation.None
            else -> RequestPresentation.Unavailable
        },
        responseDetail = me?.let { "Your status: ${guardianStatus(it).first}." }
            ?: "Responding status is unavailable. Silencing this device does not notify your family or resolve the SOS.",
        location = "${location.label} · ${location.detail}",
        activity = event.activity.map { sosActivityLabel(it.kind, it.actor) to time(it.at) },
        headline = guardianHeadline(event),
        active = event.active,
        responders = event.recipients
            .filter { it.response == "responding" }
            .map { (it.username ?: "Guardian") to guardianStatus(it).first },
    )
}

private fun time(at: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))
