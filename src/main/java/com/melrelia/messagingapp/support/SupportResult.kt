package com.melrelia.messagingapp.support

/** Niðurstaða support-aðgerðar: gildi eða typed failure. */
sealed interface SupportResult<out T> {
    data class Ok<T>(val value: T) : SupportResult<T>

    /** Villa með tegund [error] og skilaboðum [message]. */
    data class Failed(val error: SupportError, val message: String) : SupportResult<Nothing>
}
