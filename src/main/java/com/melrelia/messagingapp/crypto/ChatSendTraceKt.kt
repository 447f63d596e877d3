/*
 * Maps a failed Retrofit response's JSON error message to a fixed reason code, so that only known
 * codes are reported and never the raw body text.
 */
@file:JvmName("ChatSendTraceKt")

package com.melrelia.messagingapp.crypto

import com.google.gson.JsonParser
import retrofit2.Response

internal fun Response<*>.safeErrorReason(): String {
    // Reading errorBody consumes it, so the body can't be read again afterward. A body that can't
    // be parsed, or has no string error, gives null, which maps to UNCLASSIFIED_RESPONSE.
    val raw = runCatching {
        JsonParser().parse(errorBody()?.string().orEmpty())
            .asJsonObject
            .get("error")
            ?.asString
    }.getOrNull()
    // Several messages share one code; for example, both user-identity messages give
    // INVALID_USER_ID.
    return when (raw) {
        "Same family access is required" -> "FAMILY_ACCESS_REQUIRED"
        "Invalid user identity" -> "INVALID_USER_ID"
        "Expected a user UUID" -> "INVALID_USER_ID"
        "User not found" -> "USER_NOT_FOUND"
        "Expected a Base64 encoded RSA public key" -> "INVALID_PUBLIC_KEY_BODY"
        "You may only update your own public key" -> "KEY_OWNER_MISMATCH"
        "Failed to fetch public key" -> "KEY_STORAGE_ERROR"
        "Failed to save public key" -> "KEY_STORAGE_ERROR"
        else -> "UNCLASSIFIED_RESPONSE"
    }
}
