package com.melrelia.messagingapp.sos

import com.melrelia.messagingapp.utils.validContactUuid

/** True when [eventId] names a server SOS event (a UUID), not a locally made escalation id. */
fun isCanonicalSosEvent(eventId: String?): Boolean = validContactUuid(eventId)
