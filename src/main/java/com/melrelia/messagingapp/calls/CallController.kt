/*
 * Coordinates one voice or video call at a time for the signed-in user, on top of a socket.io
 * connection and a WebRTC client. bind must come first: it attaches the socket listeners that feed
 * server call events into two state flows, the current CallState and a map of server-side calls. A
 * call enters RINGING through startOutgoing, joinGroup, an incoming socket event or a push. For
 * incoming calls, acceptIncoming must come before startMedia. startMedia fetches ICE servers,
 * builds the WebRTCClient and sends the initiate or join signal. end and clearMedia tear down the
 * tones, jobs, timeout, client, notification and foreground service. Mutable state is changed on
 * the main thread through onMain, while outgoing emits run on the socket library's event thread.
 */
package com.melrelia.messagingapp.calls

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.utils.ContactCache
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.thread.EventThread
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

object CallController {
    /**
     * Main-thread handler that runs posted onMain actions, tone pulses and the unanswered-call
     * timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var app: Context? = null
    /**
     * Volatile because emitSignal reads socket and owner again from the socket event thread.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var owner: String? = null
    /**
     * Readable from outside, but only assigned inside startMedia and cleared in clearMedia.
     */
    var client: WebRTCClient? = null
        private set
    /**
     * offerJob waits for a pushed offer on incoming calls, and timeout holds the pending 60 second
     * runnable so it can be removed.
     */
    private var mediaJob: Job? = null; private var offerJob: Job? = null; private var timeout: Runnable? = null
    private val _state = MutableStateFlow<CallState?>(null); val state = _state.asStateFlow()
    /**
     * Each registered event and listener pair is recorded so unbindNow can call off() with exactly
     * the listeners it added.
     */
    private val listeners = mutableListOf<Pair<String, Emitter.Listener>>()
    /**
     * Keyed by call_id and capped at 100 entries by updateCall; calls:active replaces every
     * ongoing entry and keeps missed or completed ones.
     */
    private val _activeCalls = MutableStateFlow<Map<String, ServerCall>>(emptyMap())
    internal val activeCalls = _activeCalls.asStateFlow()

    private val mediaConsent = CallMediaConsent(); private val mediaScope = CoroutineScope(SupervisorJob() + Dispatchers.Main); private val queuedIce = mutableListOf<JSONObject>()
    private var toneRunnable: Runnable? = null; private var toneGenerator: ToneGenerator? = null
    private var toneMode = CallToneMode.NONE
    /**
     * Maps call id to the wall-clock end time in insertion order and is trimmed to 64 entries in
     * end. Late pushes or events for these ids are ignored.
     */
    private val endedCalls = linkedMapOf<String, Long>()

    /**
     * The push may arrive before the socket is bound or connected, so the socket is reconnected or
     * a new connection is requested before the call is handled as incoming.
     */
    fun receiveIncomingPush(context: Context, data: Map<String, String>, sentTime: Long) = onMain {
        val currentUser = SessionManager.getUserId(context) ?: return@onMain
        val token = SessionManager.getToken(context) ?: return@onMain
        val payload = CallSignaling.incomingPush(data, currentUser, sentTime, System.currentTimeMillis()) ?: return@onMain
        // Drops a push for a call this same user already ended.
        if (owner == currentUser && endedCalls.containsKey(payload.optString("call_id"))) return@onMain
        if (socket != null && owner == currentUser) {
            if (socket?.connected() != true) socket?.connect()
        } else {
            SocketManager.connect(token, currentUser, context.applicationContext)
        }
        incoming(payload)
        val offer = data["offerSDP"] ?: return@onMain
        // offerSDP may be a JSON string or plain text. It is parsed when possible and wrapped
        // under the same key a socket payload uses, so CallSignaling.description reads both forms
        // alike.
        val nested = JSONObject().put("offerSDP", runCatching { JSONObject(offer) }.getOrDefault(offer))
        val sdp = CallSignaling.description(nested, "offerSDP", "offer")
        val current = _state.value
        // The offer is cached only when the live state is an incoming call from the same peer, so
        // a stale push cannot attach an offer to another call.
        if (sdp != null && current != null && current.peerId == CallSignaling.peerId(payload) && current.incoming && isActive()) mediaConsent.cacheOffer(current.id, sdp)
    }

    /**
     * Rebinding the same socket for the same user does nothing. A different user also clears the
     * ended-call memory and the server call map, so one account never sees another's calls.
     */
    fun bind(connection: Socket, context: Context, userId: String) = onMain {
        if (socket === connection && owner == userId) return@onMain
        val sameOwner = owner == userId
        unbindNow(); if (!sameOwner) { endedCalls.clear(); _activeCalls.value = emptyMap() }; socket = connection; owner = userId; app = context.applicationContext
        // Wraps each handler so it runs on the main thread and only while this socket, this owner
        // and the stored session user all still match when the event is dispatched.
        fun on(event: String, function: (JSONObject) -> Unit) {
            val listener = Emitter.Listener { args ->
                val payload = CallSignaling.payload(args.firstOrNull()) ?: return@Listener
                onMain { if (socket === connection && owner == userId && SessionManager.getUserId(context) == userId) function(payload) }
            }
            listeners += event to listener; connection.on(event, listener)
        }
        // Every call-related event goes through updateCall first, which rejects payloads that do
        // not parse into a ServerCall with a UUID call_id.
        fun visible(payload: JSONObject): ServerCall? = updateCall(userId, context, payload)
        on("call:incoming") { incoming(it) }
        // remoteRinging is true only for a call this user placed (not incoming, not joining) whose
        // participants hold no id other than the user's and that is not yet connected. For
        // example, participants [me] on an outgoing RINGING call gives true, and the ringing tone
        // starts.
        on("active_call_started") { payload -> val call = visible(payload) ?: return@on; _state.value?.takeIf { it.id == call.call_id && isActive() }?.let { s -> val others = call.participants.any { !it.equals(userId, ignoreCase = true) }; _state.value = s.copy(participants = call.participants, remoteRinging = !s.incoming && !s.joining && !others && s.phase != CallPhase.CONNECTED); syncTone() } }
        // The same state merge as active_call_started, for the creation acknowledgement.
        on("call:created") { payload -> val call = visible(payload) ?: return@on; _state.value?.takeIf { it.id == call.call_id && isActive() }?.let { s -> val others = call.participants.any { !it.equals(userId, ignoreCase = true) }; _state.value = s.copy(participants = call.participants, remoteRinging = !s.incoming && !s.joining && !others && s.phase != CallPhase.CONNECTED); syncTone() } }
        // remoteRinging can only stay true or become false here. Each listed participant other
        // than the user is handed to the client as a peer.
        on("call:joined") { payload -> val call = visible(payload) ?: return@on; if (_state.value?.id == call.call_id) { val others = call.participants.any { !it.equals(userId, ignoreCase = true) }; _state.value = _state.value?.copy(participants = call.participants, remoteRinging = !others && _state.value?.remoteRinging == true); syncTone(); call.participants.filterNot { it == userId }.forEach { client?.addPeer(it) } } }
        // A newly joined participant clears remoteRinging, and this side creates the offer towards
        // that participant.
        on("call:participant_joined") { payload -> val call = visible(payload) ?: return@on; if (_state.value?.id == call.call_id && isActive()) { _state.value = _state.value?.copy(participants = call.participants, remoteRinging = false); syncTone(); payload.optString("joined_id").takeIf { it.isNotBlank() && it != userId }?.let { client?.createOffer(it) } } }
        on("call:participant_left") { payload -> val call = visible(payload) ?: return@on; if (_state.value?.id == call.call_id) { _state.value = _state.value?.copy(participants = call.participants); payload.optString("left_id").takeIf { it.isNotBlank() && it != userId }?.let { client?.removePeer(it) } } }
        // Offers and answers are accepted only for the current call id, after media was accepted,
        // and while the call is live. Payloads lacking a description or peer id are dropped.
        on("call:offer_received") { payload -> val current = _state.value ?: return@on; if (payload.optString("call_id") == current.id && current.mediaAccepted && isActive()) client?.receiveOffer(CallSignaling.description(payload, "offerSDP", "offer") ?: return@on, CallSignaling.peerId(payload) ?: return@on) }
        on("call:answer_received") { payload -> val current = _state.value ?: return@on; if (payload.optString("call_id") == current.id && current.mediaAccepted && isActive()) client?.receiveAnswer(CallSignaling.description(payload, "answerSDP", "answer") ?: return@on, CallSignaling.peerId(payload) ?: return@on) }
        // ICE candidates are forwarded only for the current call id while the call is live.
        on("call:ice_candidate_received") { payload -> if (payload.optString("call_id") == _state.value?.id && isActive()) client?.receiveCandidate(payload, CallSignaling.peerId(payload) ?: return@on) }
        // A server end for the current call ends it locally without notifying the peer, since the
        // server already knows.
        on("call_ended") { payload -> val call = visible(payload) ?: return@on; if (isActive() && _state.value?.id == call.call_id) end(null, false) }
        on("call:error") { payload -> if (isActive() && payload.optString("call_id") == _state.value?.id) end(payload.optString("message", "Call could not connect"), false) }
        // calls:active carries a JSONArray, not an object, so it bypasses the on() helper and
        // repeats the socket and owner check itself.
        val activeCallsListener = Emitter.Listener { args ->
            val payload = args.firstOrNull() as? JSONArray ?: return@Listener
            onMain {
                if (socket !== connection || owner != userId) return@onMain
                // Drops every ongoing entry before re-adding the listed ones. An ongoing call
                // missing from the list therefore disappears, while finished entries survive.
                _activeCalls.value = _activeCalls.value.filterValues { it.status != "ongoing" }
                for (index in 0 until payload.length()) payload.optJSONObject(index)?.let { updateCall(userId, context, it) }
            }
        }
        listeners += "calls:active" to activeCallsListener
        connection.on("calls:active", activeCallsListener)

        // On every (re)connect the client asks the server to resend call state and queues a
        // call-log job. The same is done at once below if the socket is already connected.
        val retryCallerQueueOnConnect = Emitter.Listener {
            onMain {
                if (socket === connection) {
                    connection.emit("call:sync", JSONObject())
                    CallLogWorker.enqueue(context, userId)
                }
            }
        }
        listeners += "connect" to retryCallerQueueOnConnect
        connection.on("connect", retryCallerQueueOnConnect)
        if (connection.connected()) {
            connection.emit("call:sync", JSONObject())
            CallLogWorker.enqueue(context, userId)
        }
        // Losing the signaling connection fails a live call locally. The peer is not notified
        // because the socket is gone.
        val failActiveMediaOnDisconnect = Emitter.Listener { onMain { if (socket === connection && isActive()) end("Signaling connection lost.", false) } }
        listeners += "disconnect" to failActiveMediaOnDisconnect; connection.on("disconnect", failActiveMediaOnDisconnect)
    }

    private fun updateCall(currentUser: String, context: Context, payload: JSONObject): ServerCall? {
        val call = runCatching { Gson().fromJson(payload.toString(), ServerCall::class.java) }.getOrNull() ?: return null
        // Removing the key before re-adding it moves an updated call to the end of the
        // insertion-ordered map, so takeLast evicts the least recently updated calls.
        if (runCatching { UUID.fromString(call.call_id) }.isFailure) return null
        // Only the 100 most recently updated calls are kept.
        _activeCalls.value = _activeCalls.value.minus(call.call_id).plus(call.call_id to call).entries.toList()
            .takeLast(100).associate { it.toPair() }
        // Calls the user placed also schedule a call-log job.
        if (call.caller_id == currentUser) CallLogWorker.enqueue(context, currentUser)
        return call
    }

    /**
     * Passing a specific socket unbinds only if it is still the bound one. A stale disconnect
     * therefore cannot tear down a newer binding.
     */
    fun unbind(connection: Socket? = null) = onMain { if (connection == null || socket === connection) unbindNow() }

    private fun unbindNow() {
        // A live call is ended with notifyPeer true before the socket and owner fields are
        // cleared.
        if (isActive()) end(null, true) else clearMedia()
        listeners.forEach { (event, listener) -> socket?.off(event, listener) }; listeners.clear(); socket = null; owner = null; app = null; _state.value = null
    }

    fun startOutgoing(context: Context, peerId: String, peerName: String, video: Boolean, isGroup: Boolean = false) {
        // Must be called on the main thread, otherwise check throws. The peer id is normalised
        // through CallSignaling so it can be compared with the lowercased owner id.
        check(Looper.myLooper() == Looper.getMainLooper()); val me = owner; val peer = CallSignaling.peerId(JSONObject().put("callerId", peerId))
        if (isActive()) return Toast.makeText(context, "Finish the current call first.", Toast.LENGTH_SHORT).show()
        // The call is refused unless a socket is bound and connected, the session still belongs to
        // the bound owner, the peer parsed, and the peer is not the user.
        val validOwner = me != null && SessionManager.getUserId(context) == me && socket?.connected() == true && peer != null && peer != me.lowercase()
        if (!validOwner) return Toast.makeText(context, "Connect to chat before starting a call.", Toast.LENGTH_SHORT).show()
        // Outgoing calls count as media-accepted from the start. A group call uses the peer id as
        // its group id.
        clearMedia(); val item = CallState(ownerId = me!!, peerId = peer!!, peerName = peerName, video = video, incoming = false, mediaAccepted = true, groupId = if (isGroup) peer else null)
        // The order matters: the consent is armed for this state before it is published, then the
        // tone is synced, the call screen opened and the 60 second timeout armed.
        mediaConsent.begin(item); _state.value = item; syncTone(); launch(context); startTimeout()
    }

    /**
     * Joins only an ongoing group call while idle and connected as the session owner.
     */
    internal fun joinGroup(context: Context, call: ServerCall) {
        if (call.group_id == null || call.status != "ongoing" || isActive()) return
        val me = owner ?: return
        if (SessionManager.getUserId(context) != me || socket?.connected() != true) return
        // joining = true makes startMedia send call:join instead of call:initiate. It also selects
        // the connecting beep rather than the ringing tone.
        clearMedia(); val item = CallState(id = call.call_id, ownerId = me, peerId = call.caller_id, peerName = "Group ${call.media} call", video = call.media == "video", incoming = false, mediaAccepted = true, groupId = call.group_id, joining = true, participants = call.participants)
        mediaConsent.begin(item); _state.value = item; syncTone(); launch(context); startTimeout()
    }

    private fun incoming(payload: JSONObject) {
        val context = app ?: return; val me = owner ?: return; val peer = CallSignaling.peerId(payload) ?: return
        // Calls from the user to themselves are dropped, as are payloads whose isVideoCall is
        // missing or not a boolean.
        if (peer == me.lowercase() || payload.opt("isVideoCall") !is Boolean) return
        val callId = payload.optString("call_id").takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return
        // Ignores calls already ended locally or that the server map marks missed or completed.
        if (endedCalls.containsKey(callId) || _activeCalls.value[callId]?.status in setOf("missed", "completed")) return
        // When idle, the call becomes the live RINGING state. When busy with another non-group
        // call, that call is rejected on the server. Group invites while busy are ignored
        // silently.
        if (!isActive()) {
            clearMedia(); val caller = ContactCache.load(context, me).firstOrNull { it.id.equals(peer, true) }
            // The caller's name comes from the cached contact when found. A group_id that is blank
            // or the literal string "null" is treated as no group.
            val item = CallState(callId, me, peer, CallSignaling.callerName(payload, caller?.username, peer), payload.getBoolean("isVideoCall"), true, groupId = payload.optString("group_id").takeIf { it.isNotBlank() && it != "null" })
            mediaConsent.begin(item); _state.value = item; syncTone(); startTimeout(); CallNotificationManager.show(context, _state.value ?: return)
        } else if (_state.value?.id != callId && payload.optString("group_id").let { it.isBlank() || it == "null" }) emitSignal("call:reject", JSONObject().put("call_id", callId))
    }

    /**
     * Opens the call screen for the current state. The new-task flag is needed because the context
     * may be an application context; single-top reuses an existing screen.
     */
    private fun launch(context: Context) { val item = _state.value ?: return; context.startActivity(Intent(context, CallActivity::class.java).putExtra("session_id", item.id).putExtra("owner_id", item.ownerId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }

    /**
     * Returns true only if the consent object accepts this session for the current session user.
     * Setting mediaAccepted then moves the tone from none to the connecting beep.
     */
    fun acceptIncoming(sessionId: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper()); val item = _state.value ?: return false; val context = app ?: return false
        if (!mediaConsent.acceptIncoming(item, sessionId, SessionManager.getUserId(context))) return false
        _state.value = item.copy(mediaAccepted = true); syncTone(); CallNotificationManager.cancel(context); return true
    }

    /**
     * Ends the call only when the state matches the given session and owner. notifyPeer is true,
     * so an unaccepted incoming call sends call:reject.
     */
    fun dismissIncoming(sessionId: String?, ownerId: String?) = onMain { _state.value?.takeIf { it.matchesIncoming(sessionId, ownerId, SessionManager.getUserId(app ?: return@onMain)) }?.let { end(null, true) } }

    fun startMedia(sessionId: String) {
        check(Looper.myLooper() == Looper.getMainLooper()); val item = _state.value ?: return; val context = app ?: return
        // Media starts at most once per call, and only from RINGING after acceptance.
        if (client != null || item.id != sessionId || item.phase != CallPhase.RINGING || !item.mediaAccepted) return
        // The grant claimed here is checked again after each suspension and handed to the WebRTC
        // client.
        val grant = mediaConsent.claim(item, sessionId, SessionManager.getUserId(context)) ?: return
        if (item.ownerId != SessionManager.getUserId(context) || socket?.connected() != true) return end("Connect to chat to establish the call.", true)
        // Moving to CONNECTING before launching blocks a second startMedia, because the phase is
        // no longer RINGING.
        _state.value = item.copy(phase = CallPhase.CONNECTING); syncTone(); CallNotificationManager.cancel(context); val id = item.id
        try {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("session_id", id))
            mediaJob = mediaScope.launch {
                try {
                    val session = SessionManager.getSession(context) ?: error("Signed out")
                    // The prefix is stripped before it is added, so a stored token with or without
                    // "Bearer " yields a single prefix.
                    val ice = withContext(Dispatchers.IO) { CallApi.create().ice("Bearer ${session.token.removePrefix("Bearer ")}") }
                    check(ice.isSuccessful) { "Check failed." }
                    // The call may have ended or changed while the ICE request was pending, so the
                    // result is discarded unless the same call and a valid grant remain.
                    val current = _state.value; if (current?.id != id || !grant.isValid) return@launch
                    val iceServers = requireNotNull(ice.body()).iceServers.map { PeerConnection.IceServer.builder(it.urls).setUsername(it.username ?: "").setPassword(it.credential ?: "").createIceServer() }
                    // The lambdas only act while this call id is live. The connect callback keeps
                    // the first connectedAt time across reconnects and removes the unanswered
                    // timeout.
                    val webRtc = WebRTCClient(context, item.peerId, item.video, grant,
                        { event, payload -> if (_state.value?.id == id && isActive()) emitSignal(event, payload, id) },
                        { _state.value?.takeIf { it.id == id && isActive() }?.let { state -> _state.value = state.copy(phase = CallPhase.CONNECTED, remoteRinging = false, connectedAtElapsedMs = state.connectedAtElapsedMs ?: SystemClock.elapsedRealtime(), reconnecting = false); syncTone(); timeout?.let(handler::removeCallbacks) } },
                        { reason -> if (_state.value?.id == id && isActive()) end(reason, true) },
                        { front -> _state.value = _state.value?.copy(frontCamera = front) },
                        true, iceServers) { if (_state.value?.id == id && isActive()) _state.value = _state.value?.copy(reconnecting = true) }
                    client = webRtc; webRtc.initialize(); _state.value = _state.value?.copy(speakerEnabled = webRtc.isSpeakerEnabled())
                    // Only a fresh outgoing call initiates. An incoming or joining call announces
                    // itself with call:join.
                    if (!item.incoming && !item.joining) {
                        val initiate = JSONObject().put("call_id", id).put("isVideoCall", item.video)
                        if (item.groupId != null) initiate.put("group_id", item.groupId) else initiate.put("recipientId", item.peerId)
                        emitSignal("call:initiate", initiate, id)
                    } else emitSignal("call:join", JSONObject().put("call_id", id), id)
                    // An offer pushed with the call is answered once, with this call's grant, whether
                    // the push was cached before media started or arrives after.
                    if (item.incoming) offerJob = mediaScope.launch { mediaConsent.offer.filterNotNull().first(); if (_state.value?.id == id && isActive()) mediaConsent.consumeOffer(grant)?.let { webRtc.receiveOffer(it, item.peerId) } }
                } catch (exception: CancellationException) { throw exception } catch (e: Exception) {
                    // Cancellation is rethrown so a teardown through clearMedia is not reported as
                    // a failure. Any other error ends the call only if it is still the live one.
                    if (_state.value?.id == id && isActive()) end("Could not start call media. Check permissions and network.", true)
                }
            }
        } catch (e: Exception) { end("Could not start the ongoing call service.", true) }
    }

    /**
     * Mute and the other toggles act only on a live, accepted call owned by the session user.
     * Speaker and camera update state only when the client reports success.
     */
    fun toggleMute() { _state.value?.let { s -> val webRtc = client; if (webRtc != null && s.mediaAccepted && isActive() && app?.let(SessionManager::getUserId) == s.ownerId) { webRtc.setMuted(!s.muted); _state.value = s.copy(muted = !s.muted) } } }
    fun switchCamera() { _state.value?.takeIf { it.cameraEnabled && it.video && it.mediaAccepted && isActive() && app?.let(SessionManager::getUserId) == it.ownerId }?.let { client?.switchCamera() } }
    fun toggleSpeaker() { _state.value?.takeIf { it.mediaAccepted && isActive() && app?.let(SessionManager::getUserId) == it.ownerId }?.let { s -> val enabled = client?.setSpeakerEnabled(!s.speakerEnabled) == true; if (enabled) _state.value = s.copy(speakerEnabled = !s.speakerEnabled) } }
    fun toggleCamera() { _state.value?.takeIf { it.video && it.mediaAccepted && isActive() && app?.let(SessionManager::getUserId) == it.ownerId }?.let { s -> val enabled = client?.setCameraEnabled(!s.cameraEnabled) == true; if (enabled) _state.value = s.copy(cameraEnabled = !s.cameraEnabled) } }

    /**
     * The call is marked ENDED with no error or ERROR with a message. Media is released in every
     * case.
     */
    fun end(error: String? = null, notifyPeer: Boolean = true) = onMain {
        // With no state, or a state that is not live, nothing is signalled and only media is
        // cleared.
        val current = _state.value ?: return@onMain clearMedia(); val wasActive = isActive(); if (!wasActive) return@onMain clearMedia()
        // The state stays published in its final phase so the call screen can show the result and
        // the end time.
        _state.value = current.copy(phase = if (error == null) CallPhase.ENDED else CallPhase.ERROR, error = error, mediaAccepted = false, remoteRinging = false, endedAtElapsedMs = SystemClock.elapsedRealtime(), reconnecting = false); stopTone()
        // reject or leave is chosen from the state before this end: an incoming call never
        // accepted sends call:reject. Only the oldest of 65 remembered ids is evicted.
        if (wasActive) { endedCalls[current.id] = System.currentTimeMillis(); if (endedCalls.size > 64) endedCalls.remove(endedCalls.keys.first()); if (notifyPeer) emitSignal(if (current.incoming && !current.mediaAccepted) "call:reject" else "call:leave", JSONObject().put("call_id", current.id)) }; clearMedia()
    }
    /**
     * RINGING, CONNECTING and CONNECTED count as live. ENDED and ERROR do not.
     */
    private fun isActive() = _state.value?.phase in setOf(CallPhase.RINGING, CallPhase.CONNECTING, CallPhase.CONNECTED)
    fun inLiveCall() = isActive()

    /**
     * The socket and owner are captured now and checked again on the event thread. An emit is
     * dropped if the binding changed, the socket disconnected, or, when sessionId is given, that
     * call is no longer live.
     */
    private fun emitSignal(event: String, payload: JSONObject, sessionId: String? = null) {
        val connection = socket ?: return; val currentOwner = owner
        // A payload without call_id gets the current call's id added to it in place.
        val callId = payload.optString("call_id").takeIf(String::isNotBlank) ?: _state.value?.id
        callId?.let { payload.put("call_id", it) }
        EventThread.exec {
            if (socket !== connection || owner != currentOwner || connection.connected() != true) return@exec
            if (sessionId != null && (_state.value?.id != sessionId || !isActive())) return@exec
            connection.emit(event, payload)
        }
    }

    /**
     * Runs both when a call ends and before each new call starts, so nothing from a previous call
     * carries over. The client field is cleared before close() is called.
     */
    private fun clearMedia() { stopTone(); mediaConsent.clear(); mediaJob?.cancel(); mediaJob = null; offerJob?.cancel(); offerJob = null; timeout?.let(handler::removeCallbacks); timeout = null; val webRtc = client; client = null; queuedIce.clear(); webRtc?.close(); app?.let(CallNotificationManager::cancel); app?.let { it.stopService(Intent(it, CallService::class.java)) } }
    /**
     * Outgoing, non-joining calls with remoteRinging play the ringing tone. Other RINGING or
     * CONNECTING states play the beep, except an incoming call not yet accepted, which plays
     * nothing.
     */
    private fun desiredToneMode(item: CallState?) = when { item == null -> CallToneMode.NONE; item.phase !in setOf(CallPhase.RINGING, CallPhase.CONNECTING) -> CallToneMode.NONE; item.incoming && !item.mediaAccepted -> CallToneMode.NONE; !item.incoming && !item.joining && item.remoteRinging -> CallToneMode.RINGING; else -> CallToneMode.CONNECTING }
    /**
     * Returns early when the mode is unchanged, so repeated syncs do not restart the tone. Ringing
     * plays a 1000 ms tone every 3000 ms at volume 80, and the beep plays 140 ms every 1500 ms at
     * 55. A pulse stops rescheduling once the mode or generator changes.
     */
    private fun syncTone() { val desired = desiredToneMode(_state.value); if (desired == toneMode) return; stopTone(); if (desired == CallToneMode.NONE) return; toneMode = desired; try { val volume = if (desired == CallToneMode.RINGING) 80 else 55; val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume); toneGenerator = generator; val pulse = object : Runnable { override fun run() { if (toneMode != desired || toneGenerator !== generator) return; try { if (desired == CallToneMode.RINGING) { generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000); handler.postDelayed(this, 3000) } else { generator.startTone(ToneGenerator.TONE_PROP_BEEP, 140); handler.postDelayed(this, 1500) } } catch (e: RuntimeException) { stopTone() } } }; toneRunnable = pulse; handler.post(pulse) } catch (e: RuntimeException) { toneMode = CallToneMode.NONE } }
    /**
     * Resets the mode to NONE, which is why syncTone sets toneMode only after calling stopTone.
     */
    private fun stopTone() { toneMode = CallToneMode.NONE; toneRunnable?.let(handler::removeCallbacks); toneRunnable = null; toneGenerator?.also { toneGenerator = null; try { it.stopTone() } catch (e: RuntimeException) {}; try { it.release() } catch (e: RuntimeException) {} } }
    /**
     * Fires after 60 000 ms and ends the same call unless it reached CONNECTED.
     */
    private fun startTimeout() { val id = _state.value?.id; timeout = Runnable { if (_state.value?.id == id && _state.value?.phase != CallPhase.CONNECTED) end("Call was not answered or could not connect.", true) }; handler.postDelayed(timeout!!, 60_000L) }
    /**
     * Runs the action inline on the main thread and otherwise posts it. A caller off the main
     * thread returns before the action has run.
     */
    private fun onMain(action: () -> Unit) { if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post { action() } }
}
