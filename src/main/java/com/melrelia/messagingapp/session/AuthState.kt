/*
 * Lists the possible states of the app's sign-in session.
 */
package com.melrelia.messagingapp.session

enum class AuthState { SIGNED_OUT, ACTIVE, REFRESHING, DEGRADED, REAUTH_REQUIRED, RESTRICTED, GUARDIAN_UNPAIRED }
