/*
 * Click handler passing one member's id to onChildSelected.
 */
package com.melrelia.messagingapp.screens

class SelectChildCallback(private val onChildSelected: (String) -> Unit, private val member: ControlsMember) : () -> Unit {
    override fun invoke() { onChildSelected(member.id) }
}
