/*
 * Immutable snapshot of a group details screen: members, contacts, loading and busy flags, error
 * text, and whether the group was exited.
 */
package com.melrelia.messagingapp.viewmodels

import com.melrelia.messagingapp.api.GroupMemberDto
import com.melrelia.messagingapp.api.UserDto

data class GroupDetailsState(
    val members: List<GroupMemberDto> = emptyList(),
    val contacts: List<UserDto> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val exited: Boolean = false,
)
