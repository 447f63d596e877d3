/*
 * Models one SOS event with its owner, recipients, activity and location, and derives whether it
 * is still live from its state string.
 */
package com.melrelia.messagingapp.sos

data class SosEventDto(
    val id: String,
    val state: String,
    val trigger: String? = null,
    val version: Long = 1,
    val created_at: Long,
    val last_alerted_at: Long? = null,
    val closed_at: Long? = null,
    val close_reason: String? = null,
    val owner: SosPersonDto,
    val viewer_role: String,
    val location: SosLocationDto = SosLocationDto(),
    val recipients: List<SosRecipientDto> = emptyList(),
    val activity: List<SosActivityDto> = emptyList(),
    val resume_token: String? = null,
    val degradedHandoff: Boolean = false,
) {
    /**
     * Only the exact lowercase string "active" counts; any other state is inactive, and the flag
     * is recomputed on each read.
     */
    val active: Boolean get() = state == "active"
}
