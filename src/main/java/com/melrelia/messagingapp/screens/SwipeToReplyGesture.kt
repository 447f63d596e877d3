package com.melrelia.messagingapp.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── EXTENSION: reply de mensaje con swipe y haptic ┾───────────────────

// Desplazamiento mínimo (px) para que soltar el mensaje dispare la respuesta.
private const val SWIPE_TO_REPLY_THRESHOLD = 120f

/**
 * Extension de [PointerInputScope] para detectar el gesto swipe to reply.
 * El mensaje se arrastra hacia la derecha hasta umbral = trigger respond.
 */
internal suspend fun PointerInputScope.detectSwipeToReply(
    offsetX: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
    onSwipeToReply: (Message) -> Unit,
    msg: Message,
    scope: CoroutineScope,
) {
    // Reply fires only on release, never mid-drag; the message slides back to 0 whether or not the
    // threshold was passed.
    detectHorizontalDragGestures(
        onDragEnd = {
            if (offsetX.value > SWIPE_TO_REPLY_THRESHOLD) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onSwipeToReply(msg)
            }
            scope.launch { offsetX.animateTo(0f) }
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            scope.launch {
                // Offset stays within 0..200 px, so a leftward drag never moves the message and
                // 120 is always reachable. Example: 190 + 25 snaps to 200.
                val newVal = (offsetX.value + dragAmount).coerceIn(0f, 200f)
                // snapTo para que el mensaje siga el dedo directamente
                offsetX.snapTo(newVal)
            }
        }
    )
}
