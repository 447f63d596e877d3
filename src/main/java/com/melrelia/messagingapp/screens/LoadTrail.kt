/*
 * Loads a member's location history with the bearer token on the IO dispatcher and maps the
 * outcome to a TrailLoad, building breadcrumbs from the rows on the Default dispatcher.
 */
package com.melrelia.messagingapp.screens

import android.util.Log

import com.melrelia.messagingapp.api.AuthApiService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTrail(apiService: AuthApiService, cleanToken: String, memberId: String): TrailLoad {
        return try {
            val response = withContext(Dispatchers.IO) {
                apiService.getLocationHistory("Bearer $cleanToken", memberId)
            }
            val rows = response.body()
            when {
                response.isSuccessful && rows != null -> TrailLoad.Loaded(
                    withContext(Dispatchers.Default) { buildBreadcrumbs(rows) }
                )
                // 403 and 404 become Forbidden; any other outcome, including a successful reply
                // with no body, is Failed.
                response.code() == 403 || response.code() == 404 -> TrailLoad.Forbidden
                else -> TrailLoad.Failed
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of reporting Failed.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.w("LocationHistory", "Breadcrumb trail unavailable: ${e::class.java.simpleName}")
            TrailLoad.Failed
        }
    }
