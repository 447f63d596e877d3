/*
 * Wraps a safe-zone deletion as a no-argument callback: each invoke launches a coroutine on the IO
 * dispatcher in the captured scope and returns at once.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SafeZoneDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteSafeZoneAction(
    private val scope: CoroutineScope,
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val zone: SafeZoneDto,
): Function0<Unit> {
    override fun invoke() {
        // The launched job is not kept, so only cancelling the scope stops it.
        scope.launch(Dispatchers.IO) {
            deleteSafeZone(apiService, cleanToken, zone)
        }
    }
}
