/*
 * Sends a guardian PIN to the server for the current policy version. On acceptance it records a
 * modification grant inside TamperOverlay.commit, and it turns every failure into a message for
 * the user. The default factory builds a new client through ProtectionApi.create on each call.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException

object PinApproval {
    /** The failure returned when the server could not be reached. */
    internal const val OFFLINE = "No connection. The PIN was not checked; try again when you are online."

    /** Replaceable factory for the protection API client. */
    @Volatile
    var api: () -> ProtectionApi = { ProtectionApi.create() }

    /**
     * Checks the PIN on the server. Returns the user-facing reason on failure,
     * null on success. The grant is committed through [TamperOverlay] with [ticket].
     */
    suspend fun verify(
        context: Context,
        session: SessionManager.Session,
        policy: ProtectionPolicy,
        pin: String,
        ticket: Long
    ): String? {
        val response = try {
            api().approve(
                ProtectionApi.bearer(session.token),
                session.userId,
                ProtectionApproval(pin, policy.version)
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting OFFLINE. Any
            // other exception, such as a network failure, becomes the offline message.
            throw e
        } catch (e: Exception) {
            return OFFLINE
        }

        // The stored session is compared again after the network call, so signing out or switching
        // account during the request discards even a server-side acceptance.
        if (SessionManager.getSession(context) != session) {
            return "You signed out before the PIN was checked."
        }
        if (!response.isSuccessful) {
            return when (response.code()) {
                401 -> "That PIN is wrong, already used or expired, or the protection " +
                    "settings changed. Ask your guardian for a new PIN."
                403 -> "The guardian who created this PIN can no longer approve " +
                    "changes. Ask a current guardian for a new PIN."
                429 -> "Too many attempts. Wait a minute, then try again."
                else -> "The PIN could not be checked (${response.code()}). Try again."
            }
        }
        val result = response.body()
        // A grant is applied only when the body reports success for the same version that was
        // sent. A missing body or a version mismatch, e.g. sent 7 but returned 8, falls through to
        // the settings-changed message, as does a commit that TamperOverlay rejects.
        if (result?.success == true &&
            result.policy_version == policy.version &&
            TamperOverlay.commit(ticket) {
                TamperProtection.grantModification(
                    context,
                    session.userId,
                    policy.version,
                    session
                )
            }
        ) {
            return null
        }
        return "The approval could not be applied because the protection settings " +
            "changed. Ask your guardian for a new PIN."
    }
}
