package com.melrelia.messagingapp.tamper

/** Steps of the removal flow. */
enum class RemovalStep {
    /**
     * Declared in flow order, which ordinal and entries follow.
     */
    Choose,
    Request,
    Pin,
    Done
}
