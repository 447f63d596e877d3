/*
 * Holds the app's single Socket.IO connection for the signed-in user and turns server events into
 * calls on the chat, call, presence, widget, rules, SOS, tamper and device-lock components.
 * connect either reuses the live socket for a renewed token of the same login or tears it down and
 * builds a new one, installing session handlers first and then the feature handlers. Every feature
 * handler checks that its socket is still the current one and the user unchanged, so callbacks
 * from a replaced socket do nothing. The session handlers track the token presented at each
 * handshake and decide between backing off, refreshing credentials or stopping after server
 * disconnects, invalidations and refused handshakes. All socket and credential state lives in this
 * object, and most changes to it run under its monitor.
 */
package com.melrelia.messagingapp.api

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.melrelia.messagingapp.calls.CallController
import com.melrelia.messagingapp.calls.CallNotificationManager
import com.melrelia.messagingapp.crypto.ChatSendFeedback
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.extratime.GuardianExtraTime
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.routines.RoutineSync
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.Jwt
import com.melrelia.messagingapp.session.RefreshOutcome
import com.melrelia.messagingapp.session.RenewableSessions
import com.melrelia.messagingapp.session.SessionMode
import com.melrelia.messagingapp.sos.GuardianSos
import com.melrelia.messagingapp.sos.SosEventDto
import com.melrelia.messagingapp.sos.SosSender
import com.melrelia.messagingapp.support.SupportStore
import com.melrelia.messagingapp.tamper.GuardianProtection
import com.melrelia.messagingapp.tamper.ProtectionPolicyStore
import com.melrelia.messagingapp.tamper.ProtectionSync
import com.melrelia.messagingapp.tamper.RemovalRequests
import com.melrelia.messagingapp.utils.AccountSignal
import com.melrelia.messagingapp.utils.AccountStatusPolicy
import com.melrelia.messagingapp.utils.AccountStatusVerifier
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.BanManager
import com.melrelia.messagingapp.utils.canSendReadReceipt
import com.melrelia.messagingapp.utils.validContactUuid
import com.melrelia.messagingapp.utils.DeviceCommandAcks
import com.melrelia.messagingapp.utils.LiveAudioStreamer
import com.melrelia.messagingapp.utils.PermissionHelper
import com.melrelia.messagingapp.utils.PresenceRepository
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.vpn.WebFilterController
import com.melrelia.messagingapp.widgets.FamilyWidgetStore
import com.melrelia.messagingapp.work.AppRulesSync
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SocketManager {
    /**
     * The live socket; handlers compare themselves against it by identity to ignore events from a
     * socket that has since been replaced.
     */
    @Volatile internal var socket: Socket? = null
    /**
     * Access token without the "Bearer " prefix when set by connect's reuse path,
     * onAccessRefreshed or reconnectWith; connect's rebuild path and getSocket store the value
     * they were given.
     */
    @Volatile private var currentAuthToken: String? = null
    @Volatile internal var currentUserId: String? = null
    /**
     * The same mutable map handed to IO.Options.auth, so writing a new "token" here changes what
     * the next handshake on the existing socket sends.
     */
    @Volatile private var authMap: MutableMap<String, String>? = null
    /**
     * Token that was in authMap when the last handshake succeeded; onAccessRefreshed compares
     * against it to decide whether the live connection still uses an older credential.
     */
    @Volatile private var handshakeToken: String? = null
    /**
     * Count of consecutive server-initiated disconnects, used as the backoff exponent and reset to
     * zero on every successful connect.
     */
    @Volatile private var serverDisconnects = 0
    private var isConnected = false
    /**
     * True when the socket was opened only for location restore, with no chat or call handlers;
     * connect will not reuse such a socket for a full connection.
     */
    private var locationOnlyConnection = false
    private var applicationContext: Context? = null
    /**
     * Scope for event-driven work; the SupervisorJob keeps one failing child from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Separate scope for reconnect and credential-recovery jobs so they are not tied to feature
     * work.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null
    /**
     * Weak sets and maps keyed by socket, so sockets that are dropped can still be
     * garbage-collected without explicit cleanup.
     */
    private val invalidatedSockets: MutableSet<Socket> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Sockets that received session:displaced; reconnectWith and onConnectError refuse to act on
     * them.
     */
    private val displacedSockets: MutableSet<Socket> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Per-socket count of refused handshakes, used for exponential backoff and cleared on a
     * successful connect.
     */
    private val handshakeFailures = WeakHashMap<Socket, Int>()
    /**
     * Per-socket pending recovery job, so a burst of connect errors schedules at most one recovery
     * at a time.
     */
    private val handshakeRecovery = WeakHashMap<Socket, Job>()
    /**
     * Error codes treated as credential problems; onConnectError sends these to
     * recoverAuthentication instead of a plain retry.
     */
    internal val AUTH_REFUSALS = setOf(
        "EXPIRED_TOKEN",
        "INVALID_TOKEN",
        "SESSION_REVOKED",
        "SESSION_EXPIRED",
        "ACCOUNT_NOT_FOUND",
        "UNAUTHORIZED",
    )
    // Callback to notify UI when session overridden
    var onSessionDisplaced: (() -> Unit)? = null

    /**
     * Builds a fresh Retrofit service on each call, with the shared AuthHttp client and Gson
     * conversion; passed as a function reference to the account-status checks.
     */
    @Synchronized
    internal fun statusApi(): AuthApiService =
        Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(AuthHttp.base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)

    /**
     * Either keeps the current socket and only swaps its token, or replaces it with a new socket
     * and registers every handler; the reuse path never interrupts a call or audio stream.
     */
    fun connect(
        token: String,
        userId: String,
        context: Context? = null,
        locationOnly: Boolean = false
    ) {
        // Accept the stored credential for existing callers, but emit only the opaque JWT.
        val bearer = (if (token.startsWith("Bearer ", ignoreCase = true)) token.substring(7) else token).trim()
        context?.let { applicationContext = it.applicationContext }

        val currentSocket = socket
        // Reuse needs an existing socket, the same user, the same login per Jwt.sameLogin, and
        // must not upgrade a location-only socket to a full one; a full socket may serve a
        // location-only request.
        if (currentSocket != null &&
            (!locationOnlyConnection || locationOnly) &&
            currentUserId == userId &&
            Jwt.sameLogin(currentAuthToken, bearer)
        ) {
            // A renewed token changes only the owner's handshake material. The transport, event
            // handlers, and callers remain stable so a refresh cannot kill an active call or stream.
            val activeBearer = currentAuthToken?.let(Jwt::bearer)
            // Both sides go through Jwt.bearer so a prefixed stored token and the stripped new one
            // compare fairly; only a real change updates the handshake map.
            if (activeBearer != bearer) {
                currentAuthToken = bearer
                authMap?.put("token", bearer)
            }
            if (!locationOnly) {
                // Rebinding calls keeps CallController attached to this socket and context after a
                // token renewal.
                applicationContext?.let { CallController.bind(currentSocket, it, userId) }
            }
            // A reused socket that had dropped is reconnected, and its next handshake picks up the
            // token written into authMap above.
            if (!currentSocket.connected()) {
                currentSocket.connect()
            }
            return
        }

        // From here the old connection is replaced: its heartbeat stops, calls are unbound and
        // off() removes all listeners before disconnecting so no stale callback runs.
        heartbeatJob?.cancel()
        // Disconnect the old socket
        currentSocket?.let {
            CallController.unbind(it)
            it.off()
            it.disconnect()
        }
        socket = null
        isConnected = false
        locationOnlyConnection = locationOnly
        currentAuthToken = token
        currentUserId = userId
        context?.let { applicationContext = it.applicationContext }
        // Handlers below keep the context captured for this connection.
        val applicationContext = this.applicationContext
        if (!locationOnly) {
            applicationContext?.let { AppRulesSync.initialize(it, userId) }
        }
        
        // Keeps the user id in plain preferences but drops any stored auth token there.
        context?.let { ctx ->
            ctx.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("auth_token")
                .putString("user_id", userId)
                .apply()
        }
        
        try {
            val opts = IO.Options()
            // Concurrent map because onAccessRefreshed and reconnectWith write the token from
            // other threads while the client reads it during handshakes.
            val authMap = ConcurrentHashMap<String, String>(
                mapOf(
                    "token" to bearer,
                    "capabilities" to "family-261-v1",
                )
            )
            this.authMap = authMap
            opts.auth = authMap
            opts.query = "userId=$userId"
            opts.transports = arrayOf("websocket") // Only WebSocket
            // forceNew gives each socket its own manager so options and reconnection state are not
            // shared with an earlier socket.
            opts.forceNew = true
            opts.reconnection = true
            // Client-side reconnection retries without limit every 2 s after transport drops;
            // server-initiated disconnects are handled separately in onServerDisconnect.
            opts.reconnectionAttempts = Int.MAX_VALUE
            opts.reconnectionDelay = 2000
            opts.timeout = 10000
            
            val serverUrl = AppConfig.BASE_URL
            socket = IO.socket(serverUrl, opts)
            Log.d("SocketManager", "🔌 Connecting to socket at: $serverUrl")
            val sock = socket!!
            // Session handlers go on first and are shared by full and location-only sockets.
            installSessionHandlers(sock, userId)

            // A location-only socket gets no feature handlers and simply closes itself if another
            // session displaces it.
            if (locationOnly) {
                sock.on("session:displaced") { sock.disconnect() }
                sock.connect()
                return
            }

            applicationContext?.let { CallController.bind(sock, it, userId) }

            // Without a context there is no repository, so the message, feedback, status and
            // reaction events below are never registered.
            val msgRepo = applicationContext?.let { ChatRepository.get(it, userId) }

            // Incoming 1:1 and group messages.
            fun registerMessageEvent(event: String, group: Boolean) {
                // Drops the event when this socket is no longer current or the user changed, then
                // hands the JSON payload to the background scope.
                sock.on(event) { args ->
                    if (this.socket != sock || currentUserId != userId) return@on
                    (args.firstOrNull() as? JSONObject)?.let {
                        scope.launch {
                            receiveIncomingMessage(msgRepo!!, it, group, userId, sock, applicationContext!!)
                        }
                    }
                }
            }
            if (msgRepo != null) {
                registerMessageEvent("message:new", false)
                registerMessageEvent("message:receive", false)
                registerMessageEvent("group_message:new", true)
                registerMessageEvent("group_message:receive", true)

                // Send outcomes are matched to the locally queued message by its local_id;
                // payloads without one are ignored.
                for (event in listOf("message:saved", "message:error", "error")) {
                    sock.on(event) { args ->
                        if (this.socket == sock && currentUserId == userId) {
                            (args.firstOrNull() as? JSONObject)?.let { payload ->
                                payload.optString("local_id").takeIf(String::isNotBlank)?.let { local ->
                                    val feedback = ChatSendFeedback.parse(payload.toString())
                                    scope.launch {
                                        persistSocketFeedback(msgRepo, local, feedback, event)
                                    }
                                }
                            }
                        }
                    }
                }

                sock.on("message:status") { args ->
                    if (this.socket == sock && currentUserId == userId) {
                        (args.firstOrNull() as? JSONObject)?.let {
                            scope.launch { cacheMessageStatus(msgRepo, it) }
                        }
                    }
                }

                // Reaction payloads go straight to the cache without the current-socket check the
                // other message events use.
                sock.on("message:reaction") { args ->
                    (args.firstOrNull() as? JSONObject)?.let {
                        scope.launch { cacheMessageReaction(it, msgRepo) }
                    }
                }
            }

            socket?.on(Socket.EVENT_CONNECT) {
                // Only the current socket may mark the connection up and start post-connect work.
                if (this.socket != sock) return@on
                isConnected = true
                applicationContext?.let { ctx ->
                    scope.launch { flushCachedMessages(ctx, userId, sock) }
                }
                Log.d("SocketManager", "🟢 Socket connected successfully!")

                // Pull the authenticated user's server-owned policy as a
                // reconciliation fallback after every successful connection.
                applicationContext?.let { AppRulesSync.enqueue(it, userId) }
                applicationContext?.let { RoutineSync.trigger(it) }
                applicationContext?.let { WebFilterController.trigger(it) }
                applicationContext?.let { ExtraTimeSync.trigger(it) }
                applicationContext?.let { scope.launch { flushAcksAndProtection(it, userId) } }
                // Captured before the coroutine starts so the schedule refresh reports the
                // revision known at connect time.
                val reportedRevision = AppBlockManager.deviceRevision
                scope.launch {
                    refreshDeviceSchedules(bearer, userId, sock, applicationContext, reportedRevision)
                }

                // Start heartbeat 
                heartbeatJob?.cancel()
                heartbeatJob = scope.launch {
                    presenceHeartbeat(sock, applicationContext, userId)
                }
            }
            socket?.on(Socket.EVENT_DISCONNECT) { args ->
                if (this.socket != sock) return@on
                // On disconnect, presence and the family widget are reset because their data is no
                // longer being updated.
                heartbeatJob?.cancel()
                PresenceRepository.clear()
                applicationContext?.let { FamilyWidgetStore.disconnected(it, userId) }
                isConnected = false
                Log.w("SocketManager", "🔴 Socket disconnected: ${args.firstOrNull()}")
            }
            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                if (this.socket != sock) return@on
                isConnected = false
                val errMsg = args.firstOrNull()?.toString() ?: ""
                Log.e("SocketManager", "❌ Socket connection error: $errMsg")
            }

            // Presence update for a family member.
            socket?.on("user:status") { data ->
                if (this.socket != sock) return@on
                val statusData = data.firstOrNull() as? JSONObject ?: return@on
                val changedId = statusData.optString("user_id")
                val status = statusData.optString("status")
                PresenceRepository.updateStatus(changedId, status)
                applicationContext?.let { FamilyWidgetStore.presence(it, userId, statusData.optString("user_id"), statusData.optString("status")) }
            }
            socket?.on("family:location") { data ->
                if (this.socket == sock && currentUserId == userId) {
                    (data.firstOrNull() as? JSONObject)?.let { payload ->
                        applicationContext?.let {
                            FamilyWidgetStore.location(
                                it, userId,
                                payload.optString("userId", payload.optString("user_id")),
                                payload.takeIf { item -> item.has("battery_level") && !item.isNull("battery_level") }?.optInt("battery_level")
                            )
                        }
                    }
                }
            }

            // Rule-change signal for this user; the rules themselves are pulled by AppRulesSync.
            sock.on("apps:rules_changed") { data ->
                val payload = data.firstOrNull() as? JSONObject ?: return@on
                if (this.socket != sock || currentUserId != userId) {
                    return@on
                }
                // Only signals addressed to this user trigger a rule pull.
                if (payload.optString("target_user") != userId || applicationContext == null) {
                    return@on
                }
                AppRulesSync.enqueue(applicationContext, userId)
            }

            socket?.on("apps:limits_update") { data ->
                val payload = data.firstOrNull() as? JSONObject ?: return@on
                if (this.socket != sock || currentUserId != userId) return@on
                if (payload.optString("target_user") != userId) return@on
                val packageName = payload.optString("package_name")
                // A plain limits change triggers a full rule pull; a temporary allowance is
                // instead applied locally from the payload.
                if (applicationContext != null && !payload.has("temporary_allow_until")) {
                    AppRulesSync.enqueue(applicationContext, userId)
                }
                if (packageName.isNotBlank() && payload.has("temporary_allow_until") &&
                    !payload.isNull("temporary_allow_until")
                ) {
                    val until = payload.optLong("temporary_allow_until", 0L)
                    // Seconds that still fit in milliseconds.
                    if (until in 0L until 9_223_372_036_854_776L) {
                        // Seconds become milliseconds; for example 90 becomes 90_000, and the
                        // range check above keeps the product within Long.
                        AppBlockManager.allowTemporarily(packageName, until * 1000L)
                    }
                }
            }

            // Session takeover
            socket?.on("session:displaced") {
                Log.w("SocketManager", "⚠️ Session displaced by another device or webpage.")
                onSessionDisplaced?.invoke()
            }

            // A ban event applies the banned restriction directly, without a server check.
            socket?.on("account:banned") {
                AccountStatusPolicy.apply(
                    userId,
                    AccountSignal.Restricted(BanManager.Restriction.BANNED),
                    "socket_account_banned"
                )
            }
            socket?.on("account:status_change") { data ->
                AccountStatusPolicy.apply(
                    userId,
                    AccountStatusPolicy.fromStatusChange(data.firstOrNull() as? JSONObject),
                    "socket_status_change"
                )
            }

            listOf("support:ticket_reply", "support:status_changed").forEach { event ->
                socket?.on(event) { payload ->
                    val ticketId = (payload.firstOrNull() as? JSONObject)?.optString("ticket_id").takeIf { !it.isNullOrBlank() }
                    this.applicationContext?.let { SupportStore.onRemoteChange(it, userId, ticketId) }
                }
            }

            // These events do not change status themselves; they ask AccountStatusVerifier to
            // check with the server through statusApi.
            listOf("auth:banned", "user:banned", "banned", "suspended").forEach { event ->
                socket?.on(event) {
                    this.applicationContext?.let { AccountStatusVerifier.requestCheck(it, this::statusApi) }
                }
            }

            listOf("emergency:escalated", "sos:alert").forEach { event ->
                socket?.on(event) { data ->
                    val alert = data.firstOrNull() as? JSONObject ?: return@on
                    if (this.socket != sock || currentUserId != userId) return@on
                    val senderId = alert.optString("user_id")
                    // Alerts from an invalid id or from this same user are ignored.
                    if (!validContactUuid(senderId) ||
                        senderId.equals(userId, ignoreCase = true)
                    ) return@on
                    val context = applicationContext ?: return@on
                    val sourceId = alert.optString("alert_id").takeIf(String::isNotBlank)
                    val alertId = GuardianSos.alertIdFor(senderId, sourceId)
                    val state = alert.optString("state")
                    // A missing state counts as active; any other explicit state suppresses the
                    // alarm.
                    if (state.isNotBlank() && state != "active") return@on
                    val extras = mutableMapOf(
                        "sender_id" to senderId,
                        "alert_id" to alertId
                    )
                    alert.optString("username").takeIf(String::isNotBlank)?.let {
                        extras["sender_name"] = it
                    }
                    // Timestamp is only forwarded when positive; a missing value reads as 0 and is
                    // dropped.
                    alert.optLong("timestamp").takeIf { it > 0 }?.let {
                        extras["timestamp"] = it.toString()
                    }
                    Log.w("SocketManager", "SOS received from a family member; starting alarm")
                    CallNotificationManager.showSosAlert(context, extras, alertId)
                }
            }

            listOf("web_rules:updated", "device:web_rules_updated").forEach { event ->
                socket?.on(event) {
                    if (this.socket != sock || currentUserId != userId) return@on
                    val context = applicationContext ?: return@on
                    WebFilterController.trigger(context)
                }
            }

            socket?.on("routines:updated") {
                if (this.socket != sock || currentUserId != userId) return@on
                val context = applicationContext ?: return@on
                RoutineSync.trigger(context)
            }

            socket?.on("extra_time:updated") {
                if (this.socket != sock || currentUserId != userId) return@on
                val context = applicationContext ?: return@on
                ExtraTimeSync.trigger(context)
            }

            // A request event is a minimal signal. Guardian state must be refreshed from the
            // authoritative service; do not trust or display fields from the socket payload.
            socket?.on("extra_time:request") { data ->
                if (this.socket != sock || currentUserId != userId) return@on
                // A missing id becomes an empty string; details are fetched by GuardianExtraTime,
                // not taken from the payload.
                val requestId = (data.firstOrNull() as? JSONObject)?.optString("id").orEmpty()
                applicationContext?.let { GuardianExtraTime.onRequestSignal(it, userId, requestId) }
            }

            socket?.on("extra_time:request_updated") { data ->
                if (this.socket != sock || currentUserId != userId) return@on
                val requestId = (data.firstOrNull() as? JSONObject)?.optString("id").orEmpty()
                applicationContext?.let { GuardianExtraTime.onRequestSignal(it, userId, requestId) }
            }

            socket?.on("sos:closed") { data ->
                val payload = data.firstOrNull() as? JSONObject ?: return@on
                if (this.socket != sock || currentUserId != userId) return@on
                // terminalNotice returns a sender and state pair only for closing notices it
                // recognises; otherwise nothing is shown.
                GuardianSos.terminalNotice(payload.optString("event_id"), payload.optString("state"))
                    ?.let { (senderId, state) ->
                        applicationContext?.let { GuardianSos.onClosed(it, senderId, state, null) }
                    }
            }

            socket?.on("sos:updated") { data ->
                val payload = data.firstOrNull() as? JSONObject ?: return@on
                if (this.socket == sock && currentUserId == userId) {
                    applicationContext?.let { context ->
                        runCatching {
                            // Malformed payloads fail parsing and are silently skipped.
                            Gson().fromJson(payload.toString(), SosEventDto::class.java)
                        }.getOrNull()?.let { GuardianSos.onServerView(context, it) }
                    }
                }
            }

            socket?.on("tamper:protection_updated") {
                // Increments a counter that observers of ProtectionPolicyStore.updates can react
                // to; the payload is not read.
                ProtectionPolicyStore.updates.value += 1L
            }

            listOf("tamper:alert", "tamper:removal_request").forEach { event ->
                socket?.on(event) {
                    if (this.socket == sock && currentUserId == userId) {
                        applicationContext?.let { GuardianProtection.onSignal(it, userId) }
                    }
                }
            }

            socket?.on("tamper:removal_decision") {
                if (this.socket == sock && currentUserId == userId) RemovalRequests.signal()
            }

            socket?.on("tamper:policy_updated") {
                this.applicationContext?.let { ProtectionSync.trigger(it, true) }
            }

            socket?.on("device:restriction_update") { data ->
                if (data.isNotEmpty()) {
                    val payload = data[0] as JSONObject
                    if (this.socket != sock || currentUserId != userId) return@on
                    val payloadUserId = payload.optString("user_id", userId)
                    if (payloadUserId != userId) return@on

                    // A payload carrying a command_id is only passed to
                    // DeviceCommandAcks.onIncoming, and the restriction handling below is skipped.
                    val commandId = payload.optString("command_id")
                    if (commandId.isNotBlank()) {
                        applicationContext?.let { ctx ->
                            DeviceCommandAcks.onIncoming(ctx, userId, commandId)
                        }
                        return@on
                    }
                    
                    val restrictions = runCatching {
                        // The payload is parsed into restrictions; a parse failure leaves
                        // restrictions null and skips applying them, but the lock flag is still
                        // honoured.
                        Gson().fromJson(payload.toString(), DeviceRestrictionsDto::class.java)
                    }.getOrNull()
                    
                    restrictions?.let { 
                        AppBlockManager.applyDeviceRestrictions(userId, it)
                    }
                    
                    val isManuallyLocked = payload.optBoolean("is_manually_locked", false)
                    val context = applicationContext
                    if (context != null) {
                        val intent = Intent(context, LockScreenService::class.java).apply {
                            putExtra("UNLOCK_TIME", "when unlocked by Guardian")
                        }
                        if (isManuallyLocked) {
                            Log.w("SocketManager", "🔒 Lock command received. Starting LockScreenService.")
                            // The lock screen needs overlay permission; without it the permission
                            // check runs instead of starting the service.
                            if (Settings.canDrawOverlays(context)) {
                                try {
                                    context.startService(intent)
                                } catch (error: IllegalStateException) {
                                    Log.w("SocketManager", "Device lock service could not start", error)
                                }
                            } else {
                                PermissionHelper.checkAllRequiredPermissions(context)
                            }
                        } else {
                            Log.d("SocketManager", "🔓 Unlock command received. Stopping LockScreenService.")
                            context.stopService(intent)
                        }
                        if (restrictions != null && commandId.isNotBlank()) {
                            DeviceCommandAcks.onCommand(context, userId, commandId, restrictions)
                        }
                    }
                }
            }

            socket?.connect()
        } catch (e: Exception) {
            // Any setup failure leaves no socket behind: calls unbound, listeners removed and
            // state reset.
            socket?.let {
                CallController.unbind(it)
                it.off()
                it.disconnect()
            }
            socket = null
            isConnected = false
            heartbeatJob?.cancel()
            Log.e("SocketManager", "Could not initialize socket", e)
        }
    }

    /**
     * Notifies the server that this device now owns the active login claim.
     */
    fun reclaimSession() {
        // Does nothing when no socket exists; the emit is not checked for delivery.
        socket?.emit("session:reclaim")
        Log.d("SocketManager", "🔄 Reclaiming active session for this device.")
    }

    /**
     * Full sign-out of the connection: unbinds calls and clears all credential and handshake
     * state, then resets blocking, extra time, protection and presence.
     */
    @Synchronized
    fun disconnect() {
        socket?.let { CallController.unbind(it) }
        heartbeatJob?.cancel()
        currentUserId?.let { uid -> applicationContext?.let { FamilyWidgetStore.disconnected(it, uid) } }
        socket?.off()
        socket?.disconnect()
        socket = null
        isConnected = false
        currentAuthToken = null
        currentUserId = null
        handshakeToken = null
        applicationContext?.let { AppBlockManager.initialize(it) }
        ExtraTimeSync.clearSession()
        applicationContext?.let { GuardianExtraTime.cancelAll(it) }
        applicationContext?.let { GuardianProtection.clearSession(it) }
        PresenceRepository.clear()
    }

    fun sendSosAlert(trigger: String = "button") {
        // Fails loudly instead of silently when no connection has ever supplied a context.
        val context = applicationContext
            ?: throw IllegalStateException("FamSafe is not ready to send an SOS")
        SosSender.trigger(context, trigger)
    }

    // Emit that a batch of messages has been read 
fun markMessagesRead(senderId: String, messageIds: List<String>) {
    // Receipts are only sent when canSendReadReceipt allows them for the owner, the sender, the
    // open chat and foreground state.
    if (!canSendReadReceipt(
            ownerId = currentUserId,
            senderId = senderId,
            activeChatUserId = ActiveChatTracker.currentChatUserId,
            appInForeground = ActiveChatTracker.isAppInForeground(),
        )
    ) {
        return
    }
    val s = socket ?: return
    if (!s.connected()) return

    // Deduplicate and skip blank IDs.
    val mIds = messageIds.filter { it.isNotBlank() }.distinct()

    if (mIds.isEmpty()) return

    // Ids are sent in batches of 500; for example 1 200 ids become three emits of 500, 500 and
    // 200.
    mIds.chunked(500).forEach { ids ->
    val payload = JSONObject()
        .put("sender_id", senderId)
        .put("message_ids", JSONArray(ids))
    s.emit("messages:read", payload)
    }
}

    fun sendMessage(recipientId: String, content: String, senderId: String) {
        val ctx = applicationContext ?: return
        
        // Sends only when the given sender is the user stored in SessionManager.
        val activeUserId = SessionManager.getUserId(ctx)
        if (activeUserId != senderId) {
            return
        }

        val sock = socket ?: return
        val repo = ChatRepository.get(ctx, senderId)
        // The repository sends over the current socket; no socket means the message is not handed
        // to it.
        repo.send(content, recipientId, false, sock)
    }

    @Synchronized
    fun connectedSocketForSession(userId: String, token: String): Socket? = socket
        ?.takeIf { it.connected() }
        ?.takeIf { currentUserId == userId && Jwt.sameLogin(currentAuthToken, token) }

    /**
     * Stores a renewed credential for the next handshake. A connected socket that handshook with an
     * older credential reconnects with it; while a call or live audio is active, that reconnect is
     * deferred so the transport is not interrupted.
     */
    @Synchronized
    fun onAccessRefreshed(userId: String, token: String) {
        // Tokens that Jwt.bearer rejects, or that belong to another user or login, are ignored.
        val bearer = Jwt.bearer(token) ?: return
        if (currentUserId != userId || !Jwt.sameLogin(currentAuthToken, bearer)) return

        currentAuthToken = bearer
        // Stored first so that even when the reconnect below is skipped, the next handshake uses
        // the renewed token.
        authMap?.put("token", bearer)
        val currentSocket = socket ?: return
        val handshakeCredential = handshakeToken
        // No reconnect is needed when no handshake has completed yet, the handshake already used
        // this token, or the socket is down and will present the new token on reconnect.
        if (handshakeCredential == null || handshakeCredential == bearer || !currentSocket.connected()) return

        val transportCritical = CallController.inLiveCall() || LiveAudioStreamer.anyStreaming()
        if (transportCritical) {
            Log.i("SocketManager", "renewed credential stored; reconnect deferred while call or audio is live")
            return
        }
        reconnectWith(currentSocket, userId, bearer)
    }

    /**
     * Handlers that drive credential and reconnection state; they run for both full and
     * location-only sockets.
     */
    private fun installSessionHandlers(sock: Socket, userId: String) {
        sock.on(Socket.EVENT_CONNECT) {
            synchronized(this) {
                if (socket === sock && currentUserId == userId) {
                    // Records which token the server accepted and clears this socket's failure and
                    // invalidation marks.
                    handshakeToken = authMap?.get("token")
                    serverDisconnects = 0
                    invalidatedSockets.remove(sock)
                    handshakeFailures.remove(sock)
                }
            }
        }
        sock.on(Socket.EVENT_CONNECT_ERROR) { args -> onConnectError(sock, userId, args.firstOrNull()) }
        sock.on(Socket.EVENT_DISCONNECT) { args ->
            if (args.firstOrNull()?.toString() == "io server disconnect") {
                onServerDisconnect(sock, userId)
            }
        }
        sock.on("session:displaced") {
            // Displaced sockets are never reconnected.
            synchronized(this) { displacedSockets.add(sock) }
        }
        sock.on("session:invalidated") { args ->
            val code = (args.firstOrNull() as? JSONObject)
                ?.optString("code")
                ?.takeIf { it.isNotBlank() }
                ?: "SESSION_REVOKED"
            onSessionInvalidated(sock, userId, code)
        }
    }

    private fun isCurrent(sock: Socket, userId: String): Boolean =
        socket === sock && currentUserId == userId

    /**
     * Checks and marks under the lock, then acts outside it so network work does not hold the
     * monitor.
     */
    private fun onSessionInvalidated(sock: Socket, userId: String, code: String) {
        val presented = synchronized(this) {
            if (!isCurrent(sock, userId)) return
            // SERVICE_UNAVAILABLE leaves the socket unmarked, so a following server disconnect
            // still gets the normal backoff retry.
            if (code != "SERVICE_UNAVAILABLE") invalidatedSockets.add(sock)
            // The token most likely to have been rejected: the one from the last successful
            // handshake, else the current one.
            handshakeToken ?: currentAuthToken
        }
        val context = applicationContext ?: return
        Log.i("SocketManager", "session invalidated by server: $code")
        when (code) {
            "ACCOUNT_SUSPENDED", "ACCOUNT_BANNED" -> {
                AccountStatusVerifier.requestCheck(context, this::statusApi)
                // A restricted account triggers a status check and a reconnect attempt after 30 s.
                scheduleReconnect(sock, userId, 30_000L)
            }
            "SERVICE_UNAVAILABLE" -> Unit
            else -> {
                recoverAuthentication(context, sock, userId, presented, code)
            }
        }
    }

    private fun recoverAuthentication(
        ctx: android.content.Context,
        sock: Socket,
        userId: String,
        presented: String?,
        code: String,
    ) {
        // Runs the recovery on the session scope so the socket callback returns immediately.
        sessionScope.launch {
            recoverAuthenticationNow(ctx, sock, userId, presented, code)
        }
    }

    internal suspend fun recoverAuthenticationNow(
        ctx: android.content.Context,
        sock: Socket,
        userId: String,
        presented: String?,
        code: String,
    ) {
        // Stops when no stored credentials exist, they belong to another user, or the socket was
        // replaced meanwhile.
        val session = SessionManager.credentials(ctx)
            ?.takeIf { it.userId == userId && isCurrent(sock, userId) }
        if (session == null) return
        val renewable = RenewableSessions.enabled && session.mode == SessionMode.RENEWABLE
        // The rejected token, normalised; null when nothing usable was presented.
        val attempted = Jwt.bearer(presented)
        if (renewable) {
            // A credential from another login has already been stored. Use it, but do not retry
            // the old token.
            if (attempted != null && !Jwt.sameLogin(attempted, session.access)) {
                reconnectWith(sock, userId, session.access)
                return
            }
            // If the server rejected an older token from the same login and the stored one is not
            // near expiry, the stored token is reused without a refresh.
            if (code == "EXPIRED_TOKEN" &&
                attempted != null &&
                attempted != session.access &&
                Jwt.sameLogin(attempted, session.access) &&
                !AuthSessions.accessNearExpiry(session)
            ) {
                reconnectWith(sock, userId, session.access)
                return
            }
            // Otherwise forces a refresh; a Degraded outcome retries after 15 s, and any other
            // outcome that is not Refreshed stops reconnecting.
            val refreshed = AuthSessions.refresh(ctx, force = true)
            if (refreshed is RefreshOutcome.Refreshed) {
                reconnectWith(sock, userId, refreshed.access)
            } else if (refreshed is RefreshOutcome.Degraded) {
                scheduleReconnect(sock, userId, 15_000L)
            }
            return
        }
        // Non-renewable sessions never refresh: a differing stored token is tried, otherwise the
        // token is probed against a protected endpoint.
        if (attempted != session.access) {
            // A newer credential appeared while this invalid socket was being noticed.
            reconnectWith(sock, userId, session.access)
            return
        }
        val protectedProbe = runCatching {
            statusApi().getFriends("Bearer ${session.access}")
        }.getOrNull()
        // 401 hands the rejection to AuthSessions, any 2xx means the token works so the socket
        // reconnects, and no response or another code retries after 15 s.
        when (protectedProbe?.code()) {
            401 -> AuthSessions.onAuthenticationRejected(ctx, session.access, code)
            in 200..299 -> reconnectWith(sock, userId, session.access)
            else -> scheduleReconnect(sock, userId, 15_000L)
        }
    }

    private fun onServerDisconnect(sock: Socket, userId: String) {
        val delayMs = synchronized(this) {
            // Displaced or invalidated sockets are left down because their own handlers decide on
            // recovery.
            if (!isCurrent(sock, userId) || displacedSockets.contains(sock) || invalidatedSockets.contains(sock)) return
            // Backoff doubles per server disconnect from 2 s and stops growing at 32 s: counts 0,
            // 1, 2, 3, 4 and above give 2, 4, 8, 16 and 32 s.
            val value = 2_000L shl serverDisconnects.coerceAtMost(4)
            serverDisconnects += 1
            value
        }
        scheduleReconnect(sock, userId, delayMs)
    }

    private fun scheduleReconnect(sock: Socket, userId: String, delayMs: Long) {
        // Without a context no credentials can be read, so nothing is scheduled.
        val ctx = applicationContext ?: return
        sessionScope.launch {
            delay(delayMs)
            retryHandshake(ctx, sock, userId)
        }
    }

    @Synchronized
    internal fun reconnectWith(sock: Socket, userId: String, bearerToken: String) {
        if (!isCurrent(sock, userId) || sock in displacedSockets) return
        val bearer = Jwt.bearer(bearerToken) ?: return
        currentAuthToken = bearer
        authMap?.put("token", bearer)
        // Clears the invalidation mark and the pending recovery entry so later errors on this
        // socket start fresh.
        invalidatedSockets.remove(sock)
        handshakeRecovery.remove(sock)
        if (sock.connected()) sock.disconnect()
        sock.connect()
    }

    private fun onConnectError(sock: Socket, userId: String, data: Any?) {
        // Only structured errors are handled; plain transport errors are left to the client's own
        // reconnection.
        val error = data as? JSONObject ?: return
        val ctx = applicationContext ?: return
        val code = error.optJSONObject("data")?.optString("code")?.takeIf { it.isNotBlank() }
        val fallbackMessage = error.optString("message")
        val (attempts, presented) = synchronized(this) {
            if (!isCurrent(sock, userId) || sock in displacedSockets) return
            // While a recovery job for this socket is still active, further errors neither count
            // nor schedule another.
            if (handshakeRecovery[sock]?.isActive == true) return
            val count = handshakeFailures[sock] ?: 0
            handshakeFailures[sock] = count + 1
            count to (authMap?.get("token") ?: currentAuthToken)
        }
        // Delay doubles per refusal from 2 s and is capped at 60 s: attempts 0 to 4 give 2 to 32
        // s, and attempt 5 onwards computes 64 s, capped to 60 s.
        val delayMs = (2_000L shl attempts.coerceAtMost(5)).coerceAtMost(60_000L)
        Log.i("SocketManager", "handshake refused (${code ?: "no code"}), attempt ${attempts + 1}")
        // An explicit code decides; only without a code is the message text searched for
        // restriction words.
        val restrictionFailure = when {
            code == "ACCOUNT_BANNED" || code == "ACCOUNT_SUSPENDED" -> true
            code != null -> false
            else -> fallbackMessage.contains("restricted", ignoreCase = true) ||
                fallbackMessage.contains("banned", ignoreCase = true) ||
                fallbackMessage.contains("suspended", ignoreCase = true)
        }
        // Created lazily so the job is stored in handshakeRecovery before it can start, and can be
        // cancelled unstarted if the socket changed.
        val recovery = sessionScope.launch(start = CoroutineStart.LAZY) {
            delay(delayMs)
            if (!isCurrent(sock, userId) || sock in displacedSockets) return@launch
            if (restrictionFailure) {
                AccountStatusVerifier.requestCheck(ctx, SocketManager::statusApi)
                retryHandshake(ctx, sock, userId)
            } else if (code != null && code in AUTH_REFUSALS) {
                recoverAuthentication(ctx, sock, userId, presented, code)
            } else {
                retryHandshake(ctx, sock, userId)
            }
        }
        synchronized(this) {
            // The socket may have been replaced while the job was being built; then the job is
            // discarded.
            if (!isCurrent(sock, userId)) {
                recovery.cancel()
                return
            }
            handshakeRecovery[sock] = recovery
        }
        recovery.start()
    }

    /**
     * Reconnects with whatever access token SessionManager holds for this user; nothing happens if
     * none is stored.
     */
    internal fun retryHandshake(ctx: android.content.Context, sock: Socket, userId: String) {
        val session = SessionManager.credentials(ctx)
            ?.takeIf { it.userId == userId } ?: return
        reconnectWith(sock, userId, session.access)
    }

    @Synchronized
    fun locationRestoreSocket(
        token: String,
        userId: String,
        context: Context
    ): Socket {
        // May return an already connected full socket for the same user and login, since connect
        // reuses it rather than opening a location-only one.
        connect(
            token = token,
            userId = userId,
            context = context,
            locationOnly = true
        )
        // Throws when connect could not create a socket.
        return requireNotNull(socket)
    }

    @Synchronized
    fun releaseLocationRestoreSocket(owned: Socket?) {
        // Releases only a socket still opened for location restore; a full connection that
        // replaced it is left alone.
        if (!locationOnlyConnection || socket !== owned) return
        owned?.off()
        owned?.disconnect()
        socket = null
        isConnected = false
        locationOnlyConnection = false
        currentAuthToken = null
        currentUserId = null
        handshakeToken = null
        // The context is cleared too, so SOS sending and later handlers see no context until the
        // next connect.
        applicationContext = null
    }

    fun getSocket(): Socket = synchronized(this) {
        // When no socket exists and credentials are missing, they are reloaded from the stored
        // session.
        if (socket == null && (currentAuthToken.isNullOrBlank() || currentUserId.isNullOrBlank())) {
            applicationContext?.let { ctx ->
                SessionManager.getSession(ctx)?.let { s ->
                    currentAuthToken = s.token
                    currentUserId = s.userId
                }
            }
        }
        // Opens a full connection with the known credentials; the context stays as previously
        // stored because null is passed.
        if (socket == null && !currentAuthToken.isNullOrBlank() && !currentUserId.isNullOrBlank()) {
            connect(currentAuthToken!!, currentUserId!!, null, locationOnly = false)
        }
        // If no socket could be made above, a plain socket with default options is created and
        // stored.
        val sock = socket ?: IO.socket(AppConfig.BASE_URL).also { socket = it }
        sock
    }
}
