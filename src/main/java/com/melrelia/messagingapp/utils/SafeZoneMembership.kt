package com.melrelia.messagingapp.utils

/** Ids of the safe zones the device is currently inside. */
data class SafeZoneMembership(
    val inside: Set<String> = emptySet(),
) {
    /**
     * Dormant while inside at least one zone.
     */
    val isDormant: Boolean
        get() = inside.isNotEmpty()

    fun transition(
        ids: Set<String>,
        entering: Boolean,
        known: Set<String>,
    ): SafeZoneMembership {
        // Ids missing from known are ignored. Example: inside {a}, known {a,b}, entering {b,c}
        // gives {a,b}.
        val affected = ids.intersect(known)
        val updated = if (entering) inside + affected else inside - affected
        // Never retain a zone that the current snapshot no longer contains.
        return SafeZoneMembership(updated.intersect(known))
    }
}
