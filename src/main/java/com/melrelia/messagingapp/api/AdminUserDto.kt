/*
 * Holds one user's id, name, email, role and optional token.
 */
package com.melrelia.messagingapp.api

data class AdminUserDto(val id: String, val username: String, val email: String, val role: String, val fcm_token: String?)
