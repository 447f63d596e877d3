package com.melrelia.messagingapp.utils

/** Backend user id together with its JWT. */
data class PushAccount(
    val userId: String,
    val jwt: String,
)
