package com.melrelia.messagingapp.tamper

/** Outcome of using an approval or a guardian PIN on this phone. */
enum class UseResult {
    /** The local modification pass was granted. */
    Enabled,
    /** The server could not be reached. */
    Offline,
    /** The server refused it, or it could not be applied here. */
    Refused,
}
