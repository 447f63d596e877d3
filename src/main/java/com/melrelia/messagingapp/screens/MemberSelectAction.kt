/*
 * Binds one LocationDto to a selection callback, so calling this with no arguments passes that
 * member to onSelect.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.LocationDto

internal class MemberSelectAction(
    private val onSelect: (LocationDto) -> Unit,
    private val member: LocationDto
) : () -> Unit {
    override fun invoke() {
        onSelect(member)
    }
}
