package com.melrelia.messagingapp.sos

/**
 * already tells a repeated close apart from the first one. event is returned in both cases.
 */
data class SosCloseResponse(
    /** true when the event had already been closed. */
    val already: Boolean,
    val event: SosEventDto,
)
