package com.melrelia.messagingapp.sos

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * One-shot durable upload of a freshly-recorded SOS emergency voice note.
 * Retries on transport trouble, and discards on any permanent rejection.
 *
 * The manifest JSON is persisted under `noBackupFilesDir`.
 *
 * Obsolete after 7 days and on logical-owner mismatch: the manifest is
 * deleted.
 */
class SosAudioUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val owner = inputData.getString(OWNER) ?: return Result.failure()
        val event = inputData.getString(EVENT) ?: return Result.failure()
        val file = outbox(applicationContext, owner, event)
        val session = SessionManager.getSession(applicationContext)
        // Another account, or no session, cannot upload this owner's note, so the manifest is
        // dropped and the work ends without retrying.
        if (session == null || session.userId != owner) {
            file.delete()
            return Result.success()
        }
        // No manifest means it was already uploaded or discarded.
        if (!file.exists()) return Result.success()

        // Age is counted from when the manifest was written; 7 days is 604,800,000 ms. Failure
        // stops all further retries.
        if (System.currentTimeMillis() - file.lastModified() >
            7L * 24 * 3_600_000
        ) {
            file.delete()
            return Result.failure()
        }
        return try {
            val upload = Gson().fromJson(file.readText(), SosUpload::class.java)
            val response = SosAudioApi.create().upload(
                "Bearer ${session.token.removePrefix("Bearer ")}",
                upload,
            )
            when {
                response.isSuccessful -> {
                    file.delete()
                    Result.success()
                }
                // Permanent rejection: the manifest must not loop forever.
                response.code() in setOf(400, 403, 404, 413) -> {
                    file.delete()
                    Result.failure()
                }
                // Other codes may be transient — retry; only 7d ends it.
                else -> Result.retry()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the worker is not turned into a retry.
            throw e
        } catch (e: Exception) {
            // Transport or decode failure: the manifest stays on disk,
            // so retry with WorkManager backoff.
            Result.retry()
        }
    }

    companion object {
        private fun outbox(context: Context, owner: String, event: String): File {
            // Event ids become filenames: reject anything that could
            // escape the outbox through path segments.
            require(event == UUID.fromString(event).toString())
            return File(
                context.noBackupFilesDir,
                "sos_outbox/${CryptoManager.aliasFor(owner)}/$event.json",
            )
        }

        internal fun enqueue(context: Context, owner: String, body: SosUpload) {
            val file = outbox(context, owner, body.event_id)
            file.parentFile!!.mkdirs()
            // Writing to a temp file and then renaming keeps the worker from reading a
            // half-written manifest. check throws if the rename fails.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(Gson().toJson(body))
            check(tmp.renameTo(file))
            // KEEP leaves an already queued job for the same owner and event in place. That job
            // reads the manifest that was just rewritten.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "sos_audio:$owner:${body.event_id}",
                ExistingWorkPolicy.KEEP,
                // Unique per owner and event; runs once a network is available.
                OneTimeWorkRequestBuilder<SosAudioUploadWorker>()
                    .setInputData(workDataOf(OWNER to owner, EVENT to body.event_id))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build(),
            )
        }

        private const val OWNER = "owner"
        private const val EVENT = "event"
    }
}
