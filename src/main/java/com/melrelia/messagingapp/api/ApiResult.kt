package com.melrelia.messagingapp.api

/**
 * Outcome of a call that reports failures as a message instead of throwing.
 */
sealed class ApiResult {
    object Success : ApiResult()
    data class Error(val message: String) : ApiResult()
}
