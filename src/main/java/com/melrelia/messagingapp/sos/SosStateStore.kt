package com.melrelia.messagingapp.sos

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The SOS state of one signed-in account: [sender] is this phone's own SOS, and [guarded]
 * holds the events this account watches as guardian or recipient, by event id.
 *
 * Bound to one account at a time; each account's state is kept in preferences so a pending
 * or open SOS survives a restart.
 */
internal object SosStateStore {

    private val _sender = MutableStateFlow(SosSenderState())
    val sender: StateFlow<SosSenderState> = _sender.asStateFlow()

    private val _guarded = MutableStateFlow<Map<String, SosEventDto>>(emptyMap())
    val guarded: StateFlow<Map<String, SosEventDto>> = _guarded.asStateFlow()

    private val gson = Gson()
    private var owner: String? = null
    private var app: Context? = null

    @Synchronized
    fun bind(context: Context, userId: String) {
        app = context.applicationContext
        if (owner == userId) return
        owner = userId
        val prefs = prefs(context)
        val stored = prefs.getString("sender:$userId", null)
            ?.let { runCatching { gson.fromJson(it, SosSenderState::class.java) }.getOrNull() }
        _sender.value = stored?.let(::settled) ?: SosSenderState()
        _guarded.value = prefs.getString("guarded:$userId", null)
            ?.let { runCatching { gson.fromJson(it, Array<SosEventDto>::class.java) }.getOrNull() }
            ?.associateBy { it.id }
            ?: emptyMap()
    }

    /**
     * Takes the server's [view] of an event. The owner's own event drives [sender]; any other
     * role lands in [guarded]. An older version never replaces a newer one. Returns true when the
     * event is new here or its state changed.
     */
    @Synchronized
    fun apply(context: Context, view: SosEventDto): Boolean {
        val changed = if (view.viewer_role == "owner") applyOwn(view) else applyGuarded(view)
        save(context)
        return changed
    }

    private fun applyOwn(view: SosEventDto): Boolean {
        val state = _sender.value
        val current = state.event
        val same = current != null && current.id.equals(view.id, ignoreCase = true)
        if (same && view.version < current!!.version) return false
        // A closed event that isn't the current one is history, not this phone's SOS.
        if (!same && !view.active) return false
        val phase = when {
            view.active && same && state.phase == SosSenderPhase.Cancelling -> SosSenderPhase.Cancelling
            view.active -> SosSenderPhase.Active
            view.state == "cancelled" -> SosSenderPhase.Cancelled
            else -> SosSenderPhase.Resolved
        }
        _sender.value = state.copy(
            phase = phase,
            event = view,
            pendingRequestId = null,
            pendingTrigger = null,
            startedAt = state.startedAt ?: view.created_at,
            error = if (phase == SosSenderPhase.Cancelling) state.error else null,
        )
        return !same || current!!.state != view.state
    }

    private fun applyGuarded(view: SosEventDto): Boolean {
        val held = _guarded.value
        val key = held.keys.firstOrNull { it.equals(view.id, ignoreCase = true) }
        val previous = key?.let { held[it] }
        if (previous != null && view.version < previous.version) return false
        _guarded.value = held.filterKeys { it != key } + (view.id to view)
        return previous == null || previous.state != view.state
    }

    @Synchronized
    fun forgetGuarded(eventId: String) {
        _guarded.value = _guarded.value.filterKeys { !it.equals(eventId, ignoreCase = true) }
        app?.let(::save)
    }

    /** The server has no SOS support: nothing is pending any more. */
    @Synchronized
    fun markUnsupported(context: Context) {
        _sender.value = SosSenderState(error = "SOS is not available on this FamSafe server. Call emergency services or someone nearby if you need help.")
        save(context)
    }

    /** Clears a cancelled or resolved SOS once its sender has seen the outcome. */
    @Synchronized
    fun dismissClosed(context: Context) {
        val phase = _sender.value.phase
        if (phase == SosSenderPhase.Cancelled || phase == SosSenderPhase.Resolved) {
            _sender.value = SosSenderState()
            save(context)
        }
    }

    /** Forgets the signed-out account's state in memory; its stored copy stays for its next sign-in. */
    @Synchronized
    fun clearForSignOut() {
        owner = null
        _sender.value = SosSenderState()
        _guarded.value = emptyMap()
    }

    /** Replaces the sender state with [transform] of it, for the bound account. */
    @Synchronized
    fun updateSender(context: Context, transform: (SosSenderState) -> SosSenderState): SosSenderState {
        val next = transform(_sender.value)
        _sender.value = next
        save(context)
        return next
    }

    /** A send or cancel cut short by a restart has no answer; it is shown as unconfirmed or open. */
    private fun settled(state: SosSenderState): SosSenderState = when (state.phase) {
        SosSenderPhase.Sending -> state.copy(phase = SosSenderPhase.Unconfirmed)
        SosSenderPhase.Cancelling -> state.copy(phase = SosSenderPhase.Active)
        else -> state
    }

    private fun save(context: Context) {
        val userId = owner ?: return
        prefs(context).edit()
            .putString("sender:$userId", gson.toJson(_sender.value))
            .putString("guarded:$userId", gson.toJson(_guarded.value.values.toTypedArray()))
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("famsafe_sos_state", Context.MODE_PRIVATE)
}
