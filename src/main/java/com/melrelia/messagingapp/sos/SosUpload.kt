package com.melrelia.messagingapp.sos

/** One SOS audio upload: the clip encrypted per guardian, or only the reason there is none. */
data class SosUpload(
    val event_id: String,
    val deliveries: List<SosDelivery>,
    val status: String? = null,
)
