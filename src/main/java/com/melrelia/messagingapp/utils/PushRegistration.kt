package com.melrelia.messagingapp.utils

/** Outcome of registering a push token with the backend. */
sealed interface PushRegistration {
    object Saved : PushRegistration

    /**
     * Not saved because a newer registration won. newest holds that sequence.
     */
    data class Superseded(val newest: Long) : PushRegistration

    object Failed : PushRegistration
}
