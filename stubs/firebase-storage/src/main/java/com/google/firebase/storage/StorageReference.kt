/*
 * Stub reference that uploads by multipart POST to api/uploads and keeps the answered URL on this
 * instance.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val path: String,
) {
    @Volatile private var uploadedUrl: Uri? = null
    private val client = OkHttpClient()

    fun child(pathString: String): StorageReference =
        StorageReference(storage, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Reads the content through the ContentResolver and uploads it; the task's result is the served URL. */
    fun putFile(uri: Uri): Task<Uri> {
        // Firebase's putFile gives an UploadTask with a snapshot; this stub gives a plain Task
        // holding the served URL.
        val source = TaskCompletionSource<Uri>()
        FirebaseStorage.executor.execute {
            try {
                source.setResult(upload(uri))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /**
     * Firebase asks the server for any stored path; this stub answers only on the instance that
     * uploaded.
     */
    val downloadUrl: Task<Uri>
        get() = uploadedUrl?.let { Tasks.forResult(it) }
            ?: Tasks.forException(IllegalStateException("Nothing has been uploaded to $path"))

    private fun upload(uri: Uri): Uri {
        val resolver = storage.context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Cannot read $uri")
        val type = resolver.getType(uri) ?: "application/octet-stream"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", path.substringAfterLast('/'), bytes.toRequestBody(type.toMediaTypeOrNull()))
            .build()
        // The server stand-in keeps the bytes; the same setting that points the app at it is read here.
        val base = (System.getProperty("famsafe.api.base") ?: "https://${storage.bucket}/").toHttpUrl()
        val request = Request.Builder().url(base.resolve("api/uploads")!!).post(body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("Upload failed: ${response.code} $text")
            val url = JSONObject(text).optString("url")
            val served = base.resolve(url) ?: throw IOException("Upload answered without a url")
            return Uri.parse(served.toString()).also { uploadedUrl = it }
        }
    }
}
