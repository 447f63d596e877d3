/*
 * Holds one contact's relationship flags and optional family-link fields; capabilities and
 * adult_family default to empty and false when not passed.
 */
package com.melrelia.messagingapp.api

data class RelationshipContact(
    val id: String,
    val username: String,
    val paired_family: Boolean,
    val friend: Boolean,
    val capabilities: List<String> = emptyList(),
    val family_link_id: String?,
    val sharing_state: String?,
    val adult_family: Boolean = false
)
