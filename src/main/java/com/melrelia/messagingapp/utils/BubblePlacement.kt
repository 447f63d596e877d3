package com.melrelia.messagingapp.utils

/**
 * Where the collapsed bubble rests: the screen side, and the capsule's top as a fraction of the
 * vertical range it can move in.
 */
data class BubblePlacement(
    val rightSide: Boolean = true,
    val fraction: Float = 0.35f,
)
