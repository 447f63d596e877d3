/*
 * Uploads one user's queued locations in the background, but only after several checks pass: the
 * device is unlocked, the saved session belongs to the owner named in the input data, and the
 * server still authorises tracking. A ticket from LocationAccess is prepared before the
 * authorisation check, so that a denial can revoke or suspend it. It is authorised only after the
 * server approves. The upload then runs inside withAccess on that ticket, using a fresh client
 * with short timeouts. Outcomes map to success, failure or retry, and most doubtful cases retry so
 * the queue is kept.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import android.os.UserManager
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.local.LocationQueueDatabase
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.AuthorisationResult
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.utils.LocationTrackingEligibility
import com.melrelia.messagingapp.utils.SessionManager

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LocationSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Credential-protected storage cannot be read before the user's first unlock, so the
            // work waits for a later attempt.
            if (!applicationContext.getSystemService(UserManager::class.java).isUserUnlocked) {
                return Result.retry()
            }
            if (isStopped) return Result.retry()

            // A missing owner id can never change on retry, so the work fails outright.
            val ownerId = inputData.getString(OWNER_ID) ?: return Result.failure()
            val session = SessionManager.getSession(applicationContext)
            // A null session or another signed-in user ends the work as success, so it is not
            // rescheduled for a stale owner.
            if (session?.userId != ownerId) {
                return Result.success()
            }

            val queue = LocationQueueDatabase
                .get(applicationContext, ownerId)
                .locationQueueDao()

            val access = LocationAccess.get(applicationContext)
            // The ticket is prepared before the check so that either denial branch can act on it.
            val ticket = access.prepare(session)
            when (
                val authorisation = LocationTrackingEligibility.checkAuthorisation(
                    context = applicationContext,
                    session = session
                )
            ) {
                is AuthorisationResult.Revoked -> {
                    if (authorisation.purgeQueue) {
                        access.revoke(ticket)
                    } else {
                        access.suspendAccess(ticket)
                    }
                    Log.i(TAG, "Location denied (${authorisation.denial}); upload blocked")
                    // Only an ambiguous denial is retried; every other denial fails the work.
                    return if (authorisation.denial == AuthorisationResult.Denial.Ambiguous) {
                        Result.retry()
                    } else {
                        Result.failure()
                    }
                }
                is AuthorisationResult.TransientFailure -> {
                    Log.w(TAG, "Network unavailable to verify authorisation; retaining queue for retry")
                    return Result.retry()
                }
                is AuthorisationResult.Authorised -> Unit
            }

            // The ticket is authorised only after the server returns Authorised; a false result
            // retries.
            if (!access.authorise(ticket)) return Result.retry()
            if (isStopped) return Result.retry()
            // A device that is not ready suspends the ticket that was just authorised.
            if (!LocationTrackingEligibility.deviceReady(applicationContext, false)) {
                access.suspendAccess(ticket)
                return Result.retry()
            }

            // Each limit is 5 seconds, and callTimeout also caps the whole call at 5 seconds.
            val client = AuthHttp.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .build()
            val api = Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApiService::class.java)

            val uploaded = access.withAccess(ticket) {
                LocationBatchUploader(queue, api).upload(
                    token = session.token,
                    // Keep uploading only while the same session stays eligible and the ticket is current
                    isCurrentSession = {
                        LocationTrackingEligibility.eligibleSession(applicationContext) == session &&
                            !isStopped &&
                            access.current(ticket)
                    }
                )
            }

            // A partial or interrupted upload returns false and is retried.
            if (uploaded) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a stopped worker is not turned into a retry.
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Location queue retained for retry", error)
            Result.retry()
        }
    }

    companion object {
        /**
         * This is the input-data key for the owner id that the caller must supply.
         */
        const val OWNER_ID = "location_owner_id"
        private const val TAG = "LocationSync"
    }
}
