/*
 * Declares four fixed status tones; their ordinals follow declaration order.
 */
package com.melrelia.messagingapp.utils

enum class StatusTone { Good, Waiting, Problem, Neutral }
