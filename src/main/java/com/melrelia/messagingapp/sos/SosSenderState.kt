package com.melrelia.messagingapp.sos

/** Sender-side SOS state: the current phase, the event once known, and the
 *  request still awaiting an answer. */
internal data class SosSenderState(
  val phase: SosSenderPhase = SosSenderPhase.Idle,
  val event: SosEventDto? = null,
  // Id and trigger of the pending request.
  val pendingRequestId: String? = null,
  val pendingTrigger: String? = null,
  val startedAt: Long? = null,
  val error: String? = null,
)
