/*
 * Chooses a guardian contact id, accepting only ids written in canonical UUID text form.
 */
@file:JvmName("ContactCacheKt")

package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.UserDto
import java.util.Locale
import java.util.UUID

fun validContactUuid(value: String?): Boolean = value != null && runCatching {
    // Round-trip check: UUID.fromString also accepts short forms such as 1-2-3-4-5, whose toString
    // differs, so those fail; parse errors give false.
    UUID.fromString(value).toString().equals(value, ignoreCase = true)
}.getOrDefault(false)

/** Picks a family or monitoring contact, preferring guardian, parent and admin roles. */
fun findGuardianContact(contacts: List<UserDto>, currentUserId: String): String? {
    return contacts
        .filter {
            !it.id.equals(currentUserId, ignoreCase = true) && validContactUuid(it.id) &&
                (it.relation_type.equals("family", ignoreCase = true) || it.can_monitor == true)
        }
        .sortedByDescending {
            // True sorts first, and the stable sort keeps list order among equal roles, so the
            // first privileged contact wins.
            it.role?.lowercase(Locale.ROOT) in setOf("guardian", "parent", "admin", "super_admin")
        }
        .firstOrNull()
        ?.id
}
