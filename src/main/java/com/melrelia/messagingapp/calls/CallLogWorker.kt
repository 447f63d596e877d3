/*
 * Uploads encrypted call-log entries for the calls the server lists as pending for one account.
 * enqueue schedules a single unique job per owner, and doWork fetches the pending calls with the
 * session token. For each call, doWork serializes a CallLog, encrypts it for every participant key
 * the server returns, and posts it with a phase. The session captured at start is compared again
 * before each network and encryption step, so an account switch or sign-out ends the run as
 * success. A failure on one call marks the run for retry, but the remaining calls are still
 * processed.
 */
package com.melrelia.messagingapp.calls

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melrelia.messagingapp.crypto.ChatEncryption
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import java.util.concurrent.CancellationException

class CallLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val owner = inputData.getString("owner") ?: return Result.failure()
        // A missing or different session returns success rather than failure, so no retries pile
        // up for an account that is no longer signed in.
        val baseline = SessionManager.getSession(applicationContext)
            ?.takeIf { it.userId == owner }
            ?: return Result.success()
        val api: CallApi
        val token: String
        val encryption: ChatEncryption

        val calls = try {
            api = CallApi.create()
            // Any existing prefix is stripped first, so both "abc" and "Bearer abc" become "Bearer
            // abc".
            token = "Bearer " + baseline.token.removePrefix("Bearer ")
            val pending = api.pending(token)
            if (!pending.isSuccessful) return Result.retry()
            encryption = ChatEncryption(applicationContext, owner)
            // A null body counts as no pending calls, which ends the run as success with nothing
            // sent.
            pending.body().orEmpty()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a stop by WorkManager is not turned into a retry.
            throw e
        } catch (_: Exception) {
            return Result.retry()
        }

        var retry = false

        calls.forEach { call ->
            try {
                // Stop quietly once the signed-in account is no longer the one this work was queued for.
                if (SessionManager.getSession(applicationContext) != baseline) return Result.success()
                val plain = Gson().toJson(
                    CallLog(
                        media = call.media,
                        status = call.status,
                        duration = call.duration_seconds,
                        call_id = call.call_id
                    )
                )
                encryption.publishPublicKey()
                val keyResponse = api.keys(token, call.call_id)
                check(keyResponse.isSuccessful)
                val crypto = CryptoManager(owner)
                val publicKeys = requireNotNull(keyResponse.body()).publicKeys
                // If the owner is not among the call's participants, this throws, and the call is
                // marked for retry.
                check(publicKeys.containsKey(owner))
                // The owner's own key comes from the local key store; every other participant needs a published key.
                val resolved = publicKeys.mapValues { entry ->
                    if (entry.key == owner) crypto.getPublicKeyBase64()
                    else requireNotNull(entry.value?.takeIf { it.isNotBlank() }) { "Recipient encryption key unavailable" }
                }
                if (SessionManager.getSession(applicationContext) != baseline) return Result.success()
                // When recipient_id is null, the owner is passed in its place.
                val cipher = crypto.encryptForRecipients(plain, resolved, call.recipient_id ?: owner)
                if (SessionManager.getSession(applicationContext) != baseline) return Result.success()
                // Only the exact status "ongoing" is sent as the ongoing phase; any other status,
                // such as "missed", is sent as final.
                val response = api.log(
                    token,
                    call.call_id,
                    mapOf("content" to cipher, "phase" to if (call.status == "ongoing") "ongoing" else "final")
                )
                if (!response.isSuccessful) retry = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                retry = true
            }
        }
        // A retry runs the whole job again, fetching the pending list anew.
        return if (retry) Result.retry() else Result.success()
    }
    companion object {
        fun enqueue(context: Context, owner: String) {
            // Does nothing unless the owner is the currently stored user.
            if (SessionManager.getUserId(context) != owner) return
            val request = OneTimeWorkRequestBuilder<CallLogWorker>()
                .setInputData(workDataOf("owner" to owner))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .apply {
                    // Expedited execution is requested only on API 31 and above; once the quota is
                    // used up, the job runs as ordinary work.
                    if (Build.VERSION.SDK_INT >= 31) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            // REPLACE cancels any queued or running job under the same "call_logs:<owner>" name.
            WorkManager.getInstance(context).enqueueUniqueWork("call_logs:$owner", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
