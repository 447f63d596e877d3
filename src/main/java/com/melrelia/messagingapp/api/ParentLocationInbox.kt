/*
 * Holds a list of location links and a list of location requests, each empty unless given.
 */
package com.melrelia.messagingapp.api

data class ParentLocationInbox(
    val links: List<ParentLocationLink> = emptyList(),
    val requests: List<ParentLocationRequest> = emptyList(),
)
