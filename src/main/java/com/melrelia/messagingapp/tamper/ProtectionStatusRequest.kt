/*
 * Reads or changes a child's protection status through a single call, depending on enabled.
 */
package com.melrelia.messagingapp.tamper

import retrofit2.Response

private suspend fun fetchOrUpdateProtection(
    enabled: Boolean?,
    api: ProtectionApi,
    auth: String,
    child: String,
): Response<ProtectionStatus> =
    if (enabled == null) {
        // A null enabled means a read only.
        api.get(auth, child)
    } else {
        api.update(auth, child, ProtectionUpdate(enabled))
    }
