package com.melrelia.messagingapp.tamper

/** Where the child's removal stands when an attempt to use it is refused. */
enum class RemovalState {
    /** A guardian approved the request and the approval is still valid. */
    Approved,
    /** The child is entering a guardian's one-time PIN. */
    AwaitingParentPin,
}

/**
 * What the child can try next in [state]. Null when [enabling], as these steps only apply while
 * protection is being switched off.
 */
fun removalNextStepText(state: RemovalState, enabling: Boolean): String? = when {
    enabling -> null
    state == RemovalState.Approved ->
        "Your guardian's approval is still valid, but this phone could not use it. Try again."
    else -> "That PIN was not accepted. Check it with your parent or guardian, or ask them for a new one."
}
