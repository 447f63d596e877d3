@file:JvmName("SosApiKt")

package com.melrelia.messagingapp.sos

/**
 * Returns the SOS event id part of an `alertId`, i.e. everything before the
 * first ':'. An id without ':' is returned unchanged.
 */
fun sosEventIdOf(alertId: String): String = alertId.substringBefore(':')
