/*
 * Serializes push-token registration, revocation and reconciliation behind one mutex so they never
 * interleave. Registration sends the Firebase token to the backend for the signed-in account with
 * a sequence number, retrying once when the backend reports a newer sequence. A stored pending
 * flag, set on sign-out, marks that the local token still needs deleting. The flag is cleared only
 * after a successful save or deletion while the account state still matches. reconcile replays
 * whichever step the current account calls for.
 */
package com.melrelia.messagingapp.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushTokenOwnership(
    private val currentAccount: () -> PushAccount?,
    private val firebaseToken: suspend () -> String?,
    private val deleteFirebaseToken: suspend () -> Boolean,
    private val backend: PushTokenBackend,
    private val readPending: () -> Boolean,
    private val writePending: (Boolean) -> Unit,
    private val nextSequence: () -> Long,
    private val raiseSequence: (Long) -> Unit,
) {
    private val lock = Mutex()
    /**
     * registerLocked must run only while holding this lock; reconcile calls it directly because
     * Mutex is not reentrant.
     */
    suspend fun register(account: PushAccount, token: String? = null): Boolean = lock.withLock {
        registerLocked(account, token)
    }

    private suspend fun registerLocked(account: PushAccount, token: String?): Boolean {
        if (currentAccount() != account) return false
        val authorization = fcmRegistrationAuthorization(account.jwt) ?: return false
        val fcmToken = token ?: firebaseToken() ?: return false
        // The signed-in account may have changed while the token was being read;
        // don't bind the token to a different account.
        if (currentAccount() != account) return false

        // Each attempt draws a fresh sequence; if the backend answers Superseded with newest 40,
        // raiseSequence(40) runs before the retry's nextSequence call.
        var result = backend.register(authorization, fcmToken, nextSequence())
        if (result is PushRegistration.Superseded && currentAccount() == account) {
            // Treat the backend's newest sequence as authoritative and retry once.
            raiseSequence(result.newest)
            result = backend.register(authorization, fcmToken, nextSequence())
        }
        val finalResult = result
        val registered = finalResult == PushRegistration.Saved
        // Pending stays set if the account changed meanwhile, so a concurrent sign-out keeps its
        // deletion queued.
        if (registered && currentAccount() == account) {
            writePending(false)
        }
        return registered
    }

    fun markSignedOut() = writePending(true)

    suspend fun revoke(previous: PushAccount?): PushRevocation = lock.withLock {
        var server = false
        // Server unregistration needs an authorization from the previous account and a readable
        // token; otherwise server stays false.
        val authorization = previous?.jwt?.let(::fcmRegistrationAuthorization)
        if (authorization != null) {
            firebaseToken()?.let { server = backend.unregister(authorization, it, nextSequence()) }
        }
        // The && short-circuits, so the local token is deleted only when nobody is signed in.
        val local = currentAccount() == null && deleteFirebaseToken()
        if (local) {
            writePending(false)
        }
        PushRevocation(server, local)
    }

    suspend fun reconcile(): Boolean = lock.withLock {
        val account = currentAccount()

        if (account != null) registerLocked(account, null)
        else {
            // With no account and nothing pending there is nothing to undo, so this counts as
            // success.
            if (!readPending()) true
            else deleteFirebaseToken().also { deleted ->
                if (deleted && currentAccount() == null) writePending(false)
            }
        }
    }
}
