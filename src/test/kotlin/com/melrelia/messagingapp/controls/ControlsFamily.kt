/*
 * Creates a guardian and a linked child through TestAccounts.family() and sends authenticated JSON
 * requests to StandIn.baseUrl as either of them. call is the base for the others: it throws on any
 * non-success status with the method, path, code and body in the message, and json and array parse
 * its text. One OkHttpClient is shared by all instances.
 */
package com.melrelia.messagingapp.controls

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** A guardian and a linked child on the stand-in, and plain REST calls as either of them. */
class ControlsFamily {
    val guardian: AuthResponse
    val child: AuthResponse

    /**
     * StandIn is started before TestAccounts.family() creates the accounts.
     */
    init {
        StandIn.start()
        val (g, c) = TestAccounts.family()
        guardian = g
        child = c
    }

    val childId get() = child.userId!!

    /**
     * [body] is sent as its toString() with a JSON content type, and null sends no body, as a GET
     * needs. The response text is returned.
     */
    fun call(who: AuthResponse, method: String, path: String, body: Any? = null): String {
        val request = Request.Builder()
            .url(StandIn.baseUrl + path)
            .header("Authorization", TestAccounts.bearer(who))
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // use closes the response even when this check throws.
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return text
        }
    }

    fun json(who: AuthResponse, method: String, path: String, body: Any? = null) = JSONObject(call(who, method, path, body))
    fun array(who: AuthResponse, method: String, path: String, body: Any? = null) = JSONArray(call(who, method, path, body))

    /** The child's phone reports using [pkg] today, so the guardian's app list holds it. */
    fun childUses(pkg: String, minutes: Double = 12.0) {
        // One row with a fresh random ID, the current time and today's date in ISO form, posted as
        // the child in a one-element array.
        val row = JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("package_name", pkg)
            .put("usage_minutes", minutes).put("recorded_at", System.currentTimeMillis())
            .put("usage_date", java.time.LocalDate.now().toString())
        call(child, "POST", "api/users/$childId/usage-telemetry", JSONArray().put(row))
    }

    private companion object {
        /**
         * Shared by every instance through the companion.
         */
        val http = OkHttpClient()
    }
}
