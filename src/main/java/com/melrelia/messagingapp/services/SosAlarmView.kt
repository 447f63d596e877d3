/*
 * Shows a full-screen SOS alarm for one alert, built on a Compose host. When SosStateStore holds
 * live state for the alert's event, that state drives the display and the actions on offer.
 * Otherwise an unverified card is built from the alert's own fields. Every button that changes
 * server state or opens a chat or call first requires the signed-in user to be the alert's owner.
 * Those that act on the incident first mark it viewed. The call path connects the socket, waits
 * for it, starts the call and checks it before silencing the alarm through acknowledge.
 */
package com.melrelia.messagingapp.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallController
import com.melrelia.messagingapp.components.SafetyComposeHost
import com.melrelia.messagingapp.components.SosAlertContent
import com.melrelia.messagingapp.components.SosPresentation
import com.melrelia.messagingapp.sos.GuardianSos
import com.melrelia.messagingapp.sos.SosStateStore
import com.melrelia.messagingapp.sos.isCanonicalSosEvent
import com.melrelia.messagingapp.sos.sosEventIdOf
import com.melrelia.messagingapp.utils.SessionManager
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * acknowledge is the caller's hook for silencing the alarm. It runs only after an ownership check
 * on tap, or after a verified outgoing call.
 */
internal class SosAlarmView(
    context: Context,
    alert: SosAlert,
    acknowledge: () -> Unit
) : SafetyComposeHost(context) {

    init {
        content {
            val scope = rememberCoroutineScope()
            var calling by remember { mutableStateOf(false) }
            var responding by remember { mutableStateOf(false) }
            var feedbackText by remember { mutableStateOf<String?>(null) }
            val eventId = sosEventIdOf(alert.id)
            // collectAsState recomposes this content whenever the guarded map changes, so dto
            // switches from null to live data once the store gains an entry for this event.
            val states by SosStateStore.guarded.collectAsState()
            val dto = states[eventId]
            // isOwner is fixed per composition and only decides which buttons appear. Tap handlers
            // compare the session again, because the signed-in user can change while the alarm is
            // showing.
            val isOwner = SessionManager.getUserId(context) == alert.ownerId
            // A null senderId hides both the chat and the call actions for non-owners.
            val senderId = alert.senderId?.takeIf { isOwner }
            val timeText = alert.timestampMillis
                ?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
            // The live presentation takes responding, so the card can show a pending response. The
            // fallback only states that the incident is unverified, plus the alert time if
            // present.
            val presentation = dto?.let {
                liveSosPresentation(it, alert.childName, responding)
            } ?: SosPresentation(
                name = alert.childName,
                status = "SOS · UNVERIFIED",
                time = timeText ?: "Time unavailable",
                responseDetail = "Incident status not yet verified. You can silence this phone's alarm while offline.",
                activity = if (timeText != null) listOf("Alert timestamp" to timeText) else emptyList()
            )
            // The latest location is preferred over the snapshot. With neither, onNavigate is null
            // and navigation is hidden.
            val location = dto?.location?.latest ?: dto?.location?.snapshot

            // Marking viewed is fire-and-forget and is skipped for events that fail the canonical
            // check.
            fun viewed() {
                if (isCanonicalSosEvent(eventId)) scope.launch { GuardianSos.markViewed(context, eventId) }
            }

            SosAlertContent(
                presentation = presentation,
                onAcknowledge = {
                    // Re-read ownership at tap time.
                    if (SessionManager.getUserId(context) == alert.ownerId) {
                        viewed()
                        acknowledge()
                    }
                },
                onRespond = if (isCanonicalSosEvent(eventId) && isOwner) {
                    {
                        // responding blocks a second respond request while one is in flight.
                        if (!responding) {
                            responding = true
                            feedbackText = null
                            scope.launch {
                                val accepted = GuardianSos.respond(context, eventId, true)
                                // responding is cleared before feedback is set, so a rejected
                                // response leaves only the retry message.
                                responding = false
                                feedbackText = if (accepted) {
                                    null
                                } else {
                                    "Couldn't confirm your response. Check your connection and try again."
                                }
                            }
                        }
                    }
                } else null,
                onOpenChat = senderId?.let { targetId ->
                    {
                        // Ownership is checked again at tap time. A non-owner tap does nothing,
                        // not even marking the alert viewed.
                        if (SessionManager.getUserId(context) == alert.ownerId) {
                            viewed()
                            try {
                                context.startActivity(Intent(context, MainActivity::class.java)
                                    .putExtra("navigate_to_chat", targetId)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            } catch (_: Throwable) {
                                // startActivity can throw, for example ActivityNotFoundException,
                                // so any failure becomes a message instead of a crash.
                                feedbackText = "The conversation could not be opened. Please try family chat."
                            }
                        }
                    }
                },
                onCall = senderId?.takeIf { !calling }?.let { targetId ->
                    {
                        // While calling is true, the next recomposition computes onCall as null
                        // through takeIf, which disables the button until the finally block resets
                        // it.
                        calling = true
                        feedbackText = "Connecting to family chat…"
                        viewed()
                        scope.launch {
                            try {
                                // A missing session throws IllegalArgumentException and a
                                // different owner throws IllegalStateException. Both fall to the
                                // generic Exception branch below.
                                val session = requireNotNull(SessionManager.getSession(context))
                                // Bind the call to this alert's owner, not to
                                // whoever is active when the button is used.
                                check(session.userId == alert.ownerId)
                                SocketManager.connect(session.token, session.userId, context)
                                // The socket is polled every 100 ms for up to 8000 ms, about 80
                                // checks. Each check aborts if the stored session changes
                                // mid-wait.
                                withTimeout(8_000) {
                                    while (SocketManager.connectedSocketForSession(session.userId, session.token) == null) {
                                        check(SessionManager.getSession(context) == session)
                                        delay(100)
                                    }
                                }
                                check(SessionManager.getSession(context) == session)
                                // The previous call id is recorded so that an existing call is not
                                // mistaken for the one just started.
                                val before = CallController.state.value?.id
                                CallController.startOutgoing(context, targetId, alert.childName, false)
                                val started = CallController.state.value
                                // The call counts only if a new id appeared, it belongs to this
                                // session's user and its peer matches targetId ignoring case.
                                // Otherwise the alarm stays loud.
                                if (started == null || started.id == before ||
                                    started.ownerId != session.userId ||
                                    !started.peerId.equals(targetId, ignoreCase = true)
                                ) {
                                    feedbackText = "A new call could not be opened. Use family chat or silence this device separately."
                                    return@launch
                                }
                                // Silence the alarm only once the new call is
                                // verified.
                                acknowledge()
                            } catch (error: TimeoutCancellationException) {
                                // TimeoutCancellationException is a subclass of
                                // CancellationException, so it must be caught first to turn a
                                // timeout into a message.
                                feedbackText = "Could not connect. Open family chat and try again."
                            } catch (error: CancellationException) {
                                // Other cancellations, such as the scope leaving composition, are
                                // rethrown so coroutine cancellation still propagates.
                                throw error
                            } catch (_: Exception) {
                                feedbackText = "The call could not be opened. Please try family chat."
                            } finally {
                                // finally runs on success, failure and cancellation alike, so the
                                // call button is always re-enabled.
                                calling = false
                            }
                        }
                    }
                },
                onNavigate = location?.let { value ->
                    {
                        viewed()
                        try {
                            // The location comes from dto, so this action exists only for live
                            // events.
                            context.startActivity(GuardianSos.directionsIntent(value.latitude, value.longitude))
                        } catch (_: Throwable) {
                            feedbackText = "No maps app is available on this phone."
                        }
                    }
                },
                onGrantAlarmAccess = if (
                    context is Activity && !SosAlarmPermissions.hasPolicyAccess(context)
                ) {
                    {
                        // This is offered only from an Activity context while policy access is
                        // missing. The check runs at composition, so the button disappears on the
                        // next recomposition after access is granted.
                        try {
                            context.startActivity(SosAlarmPermissions.policyAccessIntent())
                        } catch (_: Throwable) {
                            // The settings page may be unavailable; nothing else to do.
                        }
                    }
                } else null,
                feedbackText = feedbackText,
                onHelp = if (isCanonicalSosEvent(eventId) && isOwner) {
                    {
                        scope.launch {
                        // Sends a respond call with false, and only a rejected request shows
                        // feedback.
                        if (!GuardianSos.respond(context, eventId, false)) {
                            feedbackText = "Couldn't update your response. Try again."
                        }
                    }
                    }
                } else null,
                onResolve = if (isCanonicalSosEvent(eventId) && isOwner &&
                    dto?.viewer_role == "guardian"
                ) {
                    {
                        scope.launch {
                            // Resolve is offered only when the live state names the viewer as a
                            // guardian, on top of the owner and canonical-event checks.
                            if (!GuardianSos.resolve(context, eventId)) {
                                feedbackText = "Couldn't mark this SOS resolved. Try again."
                            }
                        }
                    }
                } else null
            )
        }
    }
}
