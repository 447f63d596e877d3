/*
 * Three outcomes: Keep, Show with a package name, and Hide.
 */
package com.melrelia.messagingapp.services

sealed interface RestrictionAction {
    data object Keep : RestrictionAction
    data class Show(val packageName: String) : RestrictionAction
    data object Hide : RestrictionAction
}
