package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.utils.AppConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The stand-in seen from outside the phone: another device or the admin's browser. */
object Rest {
    private val http = OkHttpClient()

    /** Status code and body of one call with [bearer] (a bare token). */
    fun call(method: String, path: String, bearer: String?, body: JSONObject? = null): Pair<Int, String> {
        val request = Request.Builder().url(AppConfig.BASE_URL + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .build()
        return http.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    fun poll(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }
}
