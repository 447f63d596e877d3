package com.melrelia.messagingapp.extratime

/** One extra-time grant. */
data class ActiveGrant(
    val id: String,
    val scope: String,
    val packageName: String? = null,
    val categoryId: String? = null,
    val label: String = "",
    val deadline: Long,
    val boot: Int = -1,
    val domain: String? = null
) {
    /** True while the deadline is still ahead of [now]. */
    fun activeAt(now: Long): Boolean = deadline > now
}
