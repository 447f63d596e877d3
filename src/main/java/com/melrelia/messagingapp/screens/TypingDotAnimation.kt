package com.melrelia.messagingapp.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// ─── FUNCIÓN: Animación de puntos de escritura ─────────────

/**
 * Función para animar un punto individual del indicador "escribiendo…".
 * Encapsula la lógica de animación fuera de [TypingIndicator].
 */
internal suspend fun animateTypingDot(
    index: Int,
    animatable: Animatable<Float, AnimationVector1D>
) {
    // Staggers the dots: index 0 starts at once, index 2 waits 300 ms, so they rise one after
    // another.
    delay(index * 150L)
    // Never returns: it runs 600 ms toward 1, reverses and repeats until the calling coroutine is
    // cancelled.
    animatable.animateTo(
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
}
