package com.melrelia.messagingapp.vpn

/**
 * One queued outbox batch with its [payload] and delivery bookkeeping.
 */
data class WebOutboxBatch(
    val batchId: String,
    val owner: String,
    val createdAt: Long,
    val payload: String,
    val items: Int,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0,
    /** [STATE_PENDING] or [STATE_QUARANTINED]. */
    val state: String = STATE_PENDING,
    /** Last error, if any. */
    val lastError: String? = null,
) {
    companion object {
        /**
         * Plain strings so state can be stored and compared as text; new batches default to
         * STATE_PENDING.
         */
        const val STATE_PENDING = "pending"
        const val STATE_QUARANTINED = "quarantined"
    }
}
