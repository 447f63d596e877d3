/*
 * Requests a child's protection PIN and returns the raw Retrofit response.
 */
package com.melrelia.messagingapp.tamper

import retrofit2.Response

private suspend fun requestProtectionPin(
    api: ProtectionApi,
    auth: String,
    child: String,
): Response<ProtectionPin> = api.pin(auth, child)
