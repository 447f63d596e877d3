package com.melrelia.messagingapp.utils

import android.net.Uri

/**
 * Invitation links have the form famsafe://invite/<token>; MainActivity is opened with them and
 * the Family screen shares them and shows them as a QR code.
 */
object InvitationLinks {
    private const val SCHEME = "famsafe"
    private const val HOST = "invite"

    fun link(token: String): String = "$SCHEME://$HOST/${Uri.encode(token)}"

    /** The invitation token of a current link, or null for anything else (blank, other links). */
    fun tokenFromLink(link: String?): String? {
        val uri = link?.trim()?.takeIf { it.isNotEmpty() }?.let(Uri::parse) ?: return null
        if (!uri.scheme.equals(SCHEME, ignoreCase = true) || !uri.host.equals(HOST, ignoreCase = true)) return null
        return uri.pathSegments.singleOrNull()?.takeIf { it.isNotBlank() }
    }
}
