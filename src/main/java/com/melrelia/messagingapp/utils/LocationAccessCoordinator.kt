/*
 * Gates location access per user. A session prepares a Ticket, authorises a five-minute lease, and
 * then runs actions, coroutines or serialised writes only while the ticket's session and
 * generation still match and the lease has not run out. Each invalidation (a session change,
 * suspension or revocation) bumps the generation, cancels registered coroutines and fires
 * listeners; these callbacks are gathered under the lock and run after it is released. Revocation
 * also schedules a store purge in the cleanup scope, and the per-user write mutex keeps purges and
 * writes from overlapping.
 */
package com.melrelia.messagingapp.utils

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocationAccessCoordinator(
    private val store: LocationRevocationStore,
    private val cleanupScope: CoroutineScope,
    private val elapsedRealtime: () -> Long,
) {
    private class State {
        var session: SessionManager.Session? = null
        /**
         * Incremented on each invalidation. A ticket taken at generation 3 stops matching once
         * revoke moves it to 4.
         */
        var generation = 0L
        /**
         * Elapsed-realtime deadline of the lease, or null when no lease is held, as after any
         * invalidation.
         */
        var allowedUntil: Long? = null
        /**
         * Set by revoke and cleared only once a purge finishes; authorise and sessionPermitted
         * refuse while it is set.
         */
        var purgeRequired = false
        var cleanup: Deferred<Unit>? = null
        /**
         * Serialises write blocks with purges for this user.
         */
        val writes = Mutex()
        val jobs = mutableSetOf<Job>()
        val listeners = mutableSetOf<() -> Unit>()
    }

    data class Ticket(val session: SessionManager.Session, val generation: Long)

    private val lock = Any()
    private val states = mutableMapOf<String, State>()
    /**
     * Creates an empty state on first lookup, even from read-only checks such as current; callers
     * hold the lock.
     */
    private fun state(owner: String) = states.getOrPut(owner) { State() }

    // Bumps the generation and returns the callbacks to run once the lock is released.
    private fun invalidateLocked(state: State): List<() -> Unit> {
        state.generation++
        state.allowedUntil = null
        val listeners = state.listeners.toList()
        // Wrapped in lambdas so the jobs are cancelled outside the lock, not while it is held.
        val cancels = state.jobs.map { { it.cancel(CancellationException("Location authority invalidated")) } }
        state.jobs.clear()
        state.listeners.clear()
        return listeners + cancels
    }

    fun sessionChanged(current: SessionManager.Session?) {
        val calls = synchronized(lock) {
            // Every state whose session differs from current is invalidated, so passing null
            // invalidates all of them.
            states.values.filter { it.session != current }.flatMap(::invalidateLocked)
        }
        calls.forEach { it() }
    }

    suspend fun prepare(session: SessionManager.Session): Ticket {
        val state: State
        val ticket: Ticket
        val invalidated: List<() -> Unit>
        synchronized(lock) {
            state = state(session.userId)
            // A different session for the same user invalidates the previous session's tickets;
            // the same session keeps its generation.
            invalidated = if (state.session != session) invalidateLocked(state) else emptyList()
            state.session = session
            ticket = Ticket(session, state.generation)
        }
        invalidated.forEach { it() }
        // Waits for any purge that revoke has in flight before checking for leftover work.
        synchronized(lock) { state.cleanup }?.await()
        state.writes.withLock {
            // The store is marked pending before purging and cleared only afterwards, so a purge
            // that throws leaves the mark for the pending check on a later prepare or
            // purgePending.
            if (synchronized(lock) { state.purgeRequired } || store.pending(session.userId)) {
                store.markPending(session.userId)
                store.purge(session.userId)
                store.cleared(session.userId)
                synchronized(lock) { state.purgeRequired = false }
            }
        }
        synchronized(lock) {
            // A revoke or session change during the awaits above makes the ticket stale, so
            // preparation fails instead of returning it.
            if (state.session != session || state.generation != ticket.generation) {
                throw CancellationException("Session/revocation changed during location preparation")
            }
        }
        return ticket
    }

    fun authorise(ticket: Ticket): Boolean = synchronized(lock) {
        val state = state(ticket.session.userId)
        if (state.session != ticket.session || state.generation != ticket.generation ||
            state.cleanup?.isActive == true || state.purgeRequired
        ) {
            return false
        }
        // Lease of 300,000 ms: authorising at elapsed time 1_000 gives a deadline of 301_000.
        state.allowedUntil = elapsedRealtime() + 300_000L
        true
    }

    fun current(ticket: Ticket): Boolean = synchronized(lock) {
        val state = state(ticket.session.userId)
        state.session == ticket.session && state.generation == ticket.generation &&
            state.allowedUntil?.let { elapsedRealtime() < it } == true
    }

    fun sessionPermitted(session: SessionManager.Session): Boolean = synchronized(lock) {
        val state = state(session.userId)
        // Unlike current, this ignores the generation and checks purgeRequired instead.
        state.session == session &&
            state.allowedUntil?.let { elapsedRealtime() < it && !state.purgeRequired } == true
    }

    fun suspendAccess(ticket: Ticket) {
        val calls = synchronized(lock) {
            val state = state(ticket.session.userId)
            // A stale ticket cannot invalidate a newer generation.
            if (state.session != ticket.session || state.generation != ticket.generation) return
            invalidateLocked(state)
        }
        calls.forEach { it() }
    }

    fun dispatch(ticket: Ticket, action: () -> Unit): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        // The action runs while the lock is held, so no invalidation can fall between the check
        // and the action.
        action()
        true
    }

    fun onInvalidated(ticket: Ticket, listener: () -> Unit): () -> Unit {
        val registered = synchronized(lock) {
            if (!current(ticket)) false else {
                state(ticket.session.userId).listeners.add(listener)
                true
            }
        }
        // A stale ticket gets its listener called at once rather than registered.
        if (!registered) listener()
        // The returned function unregisters the listener; removing one already cleared by
        // invalidation does nothing.
        return { synchronized(lock) { state(ticket.session.userId).listeners.remove(listener) } }
    }

    suspend fun <T> withAccess(ticket: Ticket, block: suspend () -> T): T = coroutineScope {
        val job = coroutineContext.job
        synchronized(lock) {
            checkCurrent(ticket)
            // Registering the scope's job lets invalidateLocked cancel the whole block.
            state(ticket.session.userId).jobs.add(job)
        }
        // Cancels the block once the lease runs out or the ticket goes stale.
        val expiry = launch {
            while (isActive) {
                val remaining = synchronized(lock) {
                    state(ticket.session.userId).allowedUntil?.minus(elapsedRealtime()) ?: 0L
                }
                if (!current(ticket) || remaining <= 0) {
                    job.cancel(CancellationException("Location lease expired")); break
                }
                // At elapsed 250_000 with a deadline of 301_000, this sleeps 51_000 ms and then
                // checks again.
                delay(remaining)
            }
        }
        try {
            block()
        } finally {
            expiry.cancel()
            synchronized(lock) { state(ticket.session.userId).jobs.remove(job) }
        }
    }

    suspend fun <T> write(ticket: Ticket, block: suspend () -> T): T = withAccess(ticket) {
        val state = synchronized(lock) { state(ticket.session.userId) }
        state.writes.withLock {
            // Checked again after the mutex wait, because the ticket may have gone stale while a
            // purge held it.
            checkCurrent(ticket)
            block()
        }
    }

    private fun checkCurrent(ticket: Ticket) {
        if (!current(ticket)) throw CancellationException("Stale location authorisation")
    }

    suspend fun revoke(ticket: Ticket) {
        val state: State; val cleanup: Deferred<Unit>; val calls: List<() -> Unit>
        synchronized(lock) {
            state = state(ticket.session.userId)
            calls = invalidateLocked(state)
            state.purgeRequired = true
            // Runs in the cleanup scope so the purge outlives the caller's cancellation.
            cleanup = cleanupScope.async(start = CoroutineStart.LAZY) {
                store.markPending(ticket.session.userId)
                state.writes.withLock {
                    store.purge(ticket.session.userId)
                    store.cleared(ticket.session.userId)
                    synchronized(lock) { state.purgeRequired = false }
                }
            }
            state.cleanup = cleanup
        }
        calls.forEach { it() }
        // The reference is cleared only if a later revoke has not already replaced it.
        cleanup.invokeOnCompletion { synchronized(lock) { if (state.cleanup === cleanup) state.cleanup = null } }
        // Started lazily, after the callbacks run, so nothing in the cleanup executes while the
        // lock is held.
        cleanup.start()
        try { cleanup.await() } finally {
            // If the caller is cancelled first, the cleanup keeps running and stays recorded, so
            // prepare and authorise still see it.
            synchronized(lock) { if (cleanup.isCompleted && state.cleanup === cleanup) state.cleanup = null }
        }
    }

    /**
     * Performs the same purge check as prepare, for an owner without a ticket.
     */
    suspend fun purgePending(owner: String) {
        val state = synchronized(lock) { state(owner) }
        state.writes.withLock {
            if (synchronized(lock) { state.purgeRequired } || store.pending(owner)) {
                store.markPending(owner); store.purge(owner); store.cleared(owner)
                synchronized(lock) { state.purgeRequired = false }
            }
        }
    }
}
