/*
 * Which call tone is playing: none, connecting or ringing.
 */
package com.melrelia.messagingapp.calls

enum class CallToneMode { NONE, CONNECTING, RINGING }
