/*
 * Request body with a single flag: whether the user is responding.
 */
package com.melrelia.messagingapp.sos

data class SosRespondRequest(val responding: Boolean)
