/*
 * Pairs an optional snapshot point with an optional latest point, both null by default.
 */
package com.melrelia.messagingapp.sos

data class SosLocationDto(val snapshot: SosPointDto? = null, val latest: SosPointDto? = null)
