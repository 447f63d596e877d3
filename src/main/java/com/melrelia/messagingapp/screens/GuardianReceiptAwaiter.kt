/*
 * Suspends until a guardian receipt supplies a valid server id for one sent message, and returns
 * that id, or throws once the timeout elapses. It subscribes to the receipt stream before calling
 * emit and passes receipts from both sources through one acceptor, which resumes at most once. The
 * finally block removes the subscription after success, timeout or cancellation.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.utils.validContactUuid
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal suspend fun awaitGuardianReceipt(
    messageId: String,
    sessionCurrent: () -> Boolean,
    subscribe: (((GuardianMessageReceipt) -> Unit) -> () -> Unit),
    emit: ((GuardianMessageReceipt) -> Unit) -> Unit,
    timeoutMillis: Long = 12_000L,
): String {
    // Declared outside withTimeout so that finally can still detach when the block is cancelled.
    var detach: (() -> Unit)? = null
    return try {
        withTimeout(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                val completed = AtomicBoolean(false)

                // Receipts delivered through the subscription must carry this message's local id;
                // the receipt handed to the emit callback is accepted without that check.
                fun accept(receipt: GuardianMessageReceipt, matchedByCallback: Boolean) {
                    // Receipts are dropped once the session is stale or the wait has ended.
                    if (!sessionCurrent() || !continuation.isActive) return
                    val error = receipt.error
                    if (!error.isNullOrBlank()) return
                    if (!matchedByCallback && receipt.localId != messageId) return
                    val serverId = receipt.serverId
                    if (serverId == null || !validContactUuid(serverId)) return
                    // compareAndSet keeps the two sources from resuming the continuation twice.
                    if (completed.compareAndSet(false, true)) continuation.resume(serverId)
                }

                // The subscription is already registered when emit runs.
                detach = subscribe { accept(it, false) }
                emit { accept(it, matchedByCallback = true) }
            }
        }
    } finally {
        detach?.invoke()
    }
}
