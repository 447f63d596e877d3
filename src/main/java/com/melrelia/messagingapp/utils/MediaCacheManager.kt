/*
 * Resolves a remote chat attachment URL to a local path string on the IO dispatcher. It returns
 * null for a blank URL or any failed resolution.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import com.melrelia.messagingapp.crypto.EncryptedChatAttachment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaCacheManager {
    suspend fun getOrDownloadMedia(context: Context, remoteUrl: String, fileName: String): String? =
        withContext(Dispatchers.IO) {
            if (remoteUrl.isBlank()) return@withContext null
            try {
                EncryptedChatAttachment.resolve(context, remoteUrl)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still cancels instead of
                // getting a null result.
                throw e
            } catch (_: Exception) {
                null
            }
        }
}
