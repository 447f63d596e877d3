/*
 * Defines the five shell navigation tabs, each with an emoji and a display label.
 */
package com.melrelia.messagingapp.screens

enum class ShellDestination(val emoji: String, val label: String) {
    Radar("", "Map"),
    Chats("", "Chats"),
    Safety("", "SOS"),
    Controls("", "Controls"),
    Settings("", "Settings"),
}
