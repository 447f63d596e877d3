package com.melrelia.messagingapp.viewmodels

import com.melrelia.messagingapp.extratime.ExtraTimeChildDto
import com.melrelia.messagingapp.extratime.ExtraTimeGrantDto
import com.melrelia.messagingapp.extratime.ExtraTimeRequestDto

/**
 * Guardian-side extra time state for one child.
 */
data class ExtraTimeGuardianState(
    /** Child the data belongs to. */
    val childId: String? = null,
    val loading: Boolean = false,
    val data: ExtraTimeChildDto? = null,
    /** Clock skew in milliseconds. */
    val skew: Long = 0L,
    /** Ids of items with an action in flight. */
    val busy: Set<String> = emptySet(),
    /** Inline notice message. */
    val notice: String? = null,
    val error: String? = null,
) {
    /**
     * Requests whose state is exactly "pending". These getters recompute from data on every read,
     * and any other state string, including unexpected ones, goes to history instead.
     */
    val pending: List<ExtraTimeRequestDto> get() = data?.requests.orEmpty().filter { it.state == "pending" }
    /** Grants whose state is exactly "active". */
    val activeGrants: List<ExtraTimeGrantDto> get() = data?.grants.orEmpty().filter { it.state == "active" }
    /** Up to 10 non-pending requests, in the order the data lists them. */
    val history: List<ExtraTimeRequestDto> get() = data?.requests.orEmpty()
        .filter { it.state != "pending" }
        .take(10)
}
