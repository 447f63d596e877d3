/*
 * Holds daily digest state for one child: the digest, a loading flag and any error; the defaults
 * mean nothing is loaded yet.
 */
package com.melrelia.messagingapp.viewmodels

import com.melrelia.messagingapp.api.DailyDigestDto

data class DailyDigestState(
    val childId: String? = null,
    val digest: DailyDigestDto? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
