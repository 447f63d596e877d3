package com.melrelia.messagingapp.calls

/**
 * Lifecycle of a call. RINGING, CONNECTING and CONNECTED are live; ENDED and ERROR are final.
 */
enum class CallPhase { RINGING, CONNECTING, CONNECTED, ENDED, ERROR }
