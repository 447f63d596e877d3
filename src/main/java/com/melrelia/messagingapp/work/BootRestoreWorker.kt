/*
 * Runs one WorkManager pass of restoring location tracking after a boot. Each pass first checks
 * that the signed-in session, boot count, session fingerprint and restore cycle still match the
 * job's input, then follows BootRestorePolicy's decision. An Attempt leads to an authorisation
 * check and then a start request. After a successful request the worker returns retry, so a later
 * pass reads Complete or WaitingForAcknowledgement from the policy instead of trusting the
 * request. Permanent failures show the recovery prompt.
 */
package com.melrelia.messagingapp.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.melrelia.messagingapp.utils.AuthorisationResult
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.utils.LocationTrackingEligibility

import java.util.concurrent.CancellationException

class BootRestoreWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        try {
            val session = LocationTrackingEligibility.eligibleSession(context)
                ?: return Result.failure()
            val userId = inputData.getString(KEY_USER_ID) ?: return Result.failure()
            val boot = inputData.getInt(KEY_BOOT_COUNT, -1)
            // A job created for another user, an earlier boot or a changed session is dropped
            // rather than retried.
            if (session.userId != userId || boot < 0 || boot != BootRestoration.boot(context) ||
                inputData.getString("location_restore_session") != BootRestoration.fingerprint(session)
            ) return Result.failure()
            if (!LocationTrackingEligibility.hasOngoingTracking(context, userId)) return Result.failure()
            // Once WorkManager has run this job six times, it stops and asks the user to recover.
            if (runAttemptCount >= 6) {
                BootRestoration.showRecovery(context)
                return Result.failure()
            }

            val policy = BootRestoration.policy(context)
            val key = BootRestoration.identity(session, boot)
            // A cycle that differs from the stored one means this job belongs to a restore that
            // has already completed and failed again, so it is dropped.
            if (inputData.getInt("location_restore_cycle", 0) != policy.cycle(key)) {
                return Result.failure()
            }
            if (!LocationTrackingEligibility.deviceReady(context, true)) {
                policy.failed(key, terminal = true)
                BootRestoration.showRecovery(context)
                return Result.failure()
            }
            when (policy.decision(key)) {
                BootRestorePolicy.Decision.Complete -> return Result.success()
                BootRestorePolicy.Decision.Terminal -> {
                    BootRestoration.showRecovery(context)
                    return Result.failure()
                }
                BootRestorePolicy.Decision.WaitingForAcknowledgement -> return Result.retry()
                // begin checks the decision again under the policy lock, so if another pass got in
                // first this run retries instead of starting twice.
                BootRestorePolicy.Decision.Attempt -> if (!policy.begin(key)) return Result.retry()
            }
            val coordinator = LocationAccess.get(context)
            val ticket = coordinator.prepare(session)
            val authorisation = LocationTrackingEligibility
                .checkAuthorisation(context, session)
            when (authorisation) {
                is AuthorisationResult.TransientFailure -> {
                    policy.failed(key)
                    return Result.retry()
                }
                is AuthorisationResult.Revoked -> {
                    if (authorisation.purgeQueue) coordinator.revoke(ticket)
                    else coordinator.suspendAccess(ticket)
                    // An ambiguous denial may clear up, so it is retried instead of ending the restore.
                    val ambiguous = authorisation.denial == AuthorisationResult.Denial.Ambiguous
                    policy.failed(key, terminal = !ambiguous)
                    if (!ambiguous) {
                        BootRestoration.showRecovery(context)
                    }
                    return if (ambiguous) Result.retry() else Result.failure()
                }
                is AuthorisationResult.Authorised -> Unit
            }
            // The session is read again because authorisation may have changed it while this run
            // was waiting.
            if (LocationTrackingEligibility.eligibleSession(context) != session) return Result.failure()

            return if (BootRestoration.requestStart(
                    context,
                    session,
                    boot,
                    inputData.getInt("location_restore_cycle", 0)
                )
            ) Result.retry()
            else Result.failure()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being turned into a retry
            // by the handler below.
            throw exception
        } catch (expected: Exception) {
            // An unexpected exception retries until the run count reaches 5, then shows recovery
            // and fails.
            return if (runAttemptCount >= 5) {
                BootRestoration.showRecovery(context)
                Result.failure()
            } else Result.retry()
        }
    }

    companion object {
        const val KEY_USER_ID = "boot_user_id"
        const val KEY_BOOT_COUNT = "boot_count"

        /**
         * Nothing is scheduled unless the user's session is currently eligible for tracking.
         */
        fun schedule(context: Context, userId: String, bootCount: Int) {
            val session = LocationTrackingEligibility.eligibleSession(context)
                ?.takeIf { it.userId == userId } ?: return
            BootRestoration.schedule(context, session, bootCount)
        }
    }
}
