package com.melrelia.messagingapp.vpn

import androidx.annotation.Keep

/** Body of a web acknowledgement report. */
@Keep
data class WebAckBody(
    val stage: String,
    val failure_code: String?,
    val reported: WebAckReported,
)
