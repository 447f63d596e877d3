package com.melrelia.messagingapp.utils

/** Normalizes a session token into a "Bearer ..." header value, or null when it is empty. */
fun fcmRegistrationAuthorization(sessionToken: String?): String? {
    // Strips one leading "Bearer" case-insensitively, so "bearer abc" and "abc" both give "Bearer
    // abc". A bare "Bearer" gives null.
    val token = sessionToken?.trim()
        ?.let { Regex("^Bearer(\\s+|$)", RegexOption.IGNORE_CASE).replaceFirst(it, "") }
        ?.trim()
        .orEmpty()
    return token.takeIf(String::isNotEmpty)?.let { "Bearer $it" }
}
