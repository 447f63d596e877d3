/*
 * Carries a single role string, with no checks on its value.
 */
package com.melrelia.messagingapp.api

data class RoleUpdateRequest(val role: String)
