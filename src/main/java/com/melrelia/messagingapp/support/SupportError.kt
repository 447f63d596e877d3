package com.melrelia.messagingapp.support

/** Kinds of support failure; SupportStore.message gives each one its text. */
enum class SupportError { INVALID, RATE_LIMITED, SIGNED_OUT, FORBIDDEN, NOT_FOUND, UNAVAILABLE, STALE }
