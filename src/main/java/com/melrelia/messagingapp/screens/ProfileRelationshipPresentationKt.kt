/*
 * Derives a contact's relationship flags from pairing, relation type, role and capability names;
 * guardian flags need a paired family contact holding a listed capability.
 */
@file:JvmName("ProfileRelationshipPresentationKt")

package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.UserDto

fun profileRelationship(contact: UserDto?): ProfileRelationshipPresentation {
    val family = contact?.paired_family == true || contact?.relation_type.equals("family", true)
    val capabilities = contact?.capabilities.orEmpty()
    val guardians = setOf("live_location", "location_history", "location_ping", "location_settings", "geofences", "app_management", "device_commands", "device_events", "device_reports", "tamper_pin", "sos_receive", "sos_audio_receive", "live_microphone")
    val guardian = family && contact?.paired_family == true && capabilities.any { it in guardians }
    // Example: a paired family contact with role "child" and no capabilities gets family and
    // childTarget true, all other flags false.
    return ProfileRelationshipPresentation(family, family && (guardian || contact?.role.equals("child", true)), guardian, guardian && "app_management" in capabilities, guardian && "device_commands" in capabilities)
}
