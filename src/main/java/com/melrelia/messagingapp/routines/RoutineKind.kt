package com.melrelia.messagingapp.routines

/** The kinds of routine event, with the label shown to a guardian and the value sent on the wire. */
enum class RoutineKind(val displayName: String, val wireValue: String) {
    Block("Pause", "block"),
    Allow("Allow only", "allow"),
    Lock("Lock phone", "lock"),
}
