package com.melrelia.messagingapp.session

/** LEGACY: one long-lived bearer. RENEWABLE: a short access token renewed with a refresh token. */
enum class SessionMode { LEGACY, RENEWABLE }
