/*
 * Holds helpers shared by the SOS tests. OtherPhone makes authenticated REST calls as any test
 * account to the server at StandIn.baseUrl, and any non-success status fails the test with the
 * method, path, code and body. Two polling loops wait for a value or a condition while the main
 * looper or Compose runs. hostStart prepares each test's application before the app runs.
 */
package com.melrelia.messagingapp.sos

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** The other phone of an SOS test, talking to the server stand-in over REST. */
internal object OtherPhone {
    /**
     * A single client is shared by every call.
     */
    private val http = OkHttpClient()

    private fun call(account: AuthResponse, method: String, path: String, body: JSONObject? = null): String {
        val request = Request.Builder()
            .url(StandIn.baseUrl + path)
            .header("Authorization", TestAccounts.bearer(account))
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response even when the check below throws.
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return text
        }
    }

    fun post(account: AuthResponse, path: String, body: JSONObject) = call(account, "POST", path, body)

    fun put(account: AuthResponse, path: String, body: JSONObject) = call(account, "PUT", path, body)

    fun messages(account: AuthResponse, with: AuthResponse): List<JSONObject> =
        JSONArray(call(account, "GET", "api/chats/${with.userId}/messages")).let { list -> (0 until list.length()).map(list::getJSONObject) }

    fun active(account: AuthResponse): List<JSONObject> =
        JSONArray(call(account, "GET", "api/sos/active")).let { list -> (0 until list.length()).map(list::getJSONObject) }

    fun event(account: AuthResponse, id: String) = JSONObject(call(account, "GET", "api/sos/$id"))

    fun raise(account: AuthResponse, trigger: String = "button") = JSONObject(
        call(account, "POST", "api/sos", JSONObject().put("client_request_id", java.util.UUID.randomUUID().toString()).put("trigger", trigger)),
    )

    /**
     * single throws unless exactly one recipient has this account's id.
     */
    fun recipient(event: JSONObject, account: AuthResponse): JSONObject =
        event.getJSONArray("recipients").let { list -> (0 until list.length()).map(list::getJSONObject) }
            .single { it.getString("id") == account.userId }
}

/** Polls [read] on the test's main thread, letting the main looper run between reads. */
internal fun <T : Any> awaitValue(timeoutMs: Long = 20_000, read: () -> T?): T {
    // The deadline is wall-clock time.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the main looper's pending work first, so the read sees what callbacks posted.
        ShadowLooper.idleMainLooper()
        // A read that throws counts as not ready, the same as one that returns null.
        runCatching(read).getOrNull()?.let { return it }
        // The check comes after a read, so at least one read always happens, even with a timeout
        // of 0.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(50)
    }
}

/** Waits for [condition], letting the UI and the main looper settle between checks. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // waitForIdle lets Compose and the main looper settle before each check.
        waitForIdle()
        // A condition that throws counts as false.
        if (runCatching(condition).getOrDefault(false)) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(50)
    }
}

/**
 * What the host does before the app runs that Robolectric leaves out: androidx.startup's provider
 * from the manifest initialises WorkManager (once per test's application).
 */
internal fun hostStart() {
    // Started first, because every OtherPhone call goes to StandIn.baseUrl.
    StandIn.start()
    // Clears WorkManager's static delegate, because WorkManager keeps its instance in static
    // fields that outlast one test's application.
    androidx.work.impl.WorkManagerImpl.setDelegate(null)
    // The authority must match the manifest entry for androidx.startup, which is the application
    // id followed by .androidx-startup.
    org.robolectric.Robolectric.setupContentProvider(
        androidx.startup.InitializationProvider::class.java,
        "com.melrelia.messagingapp.androidx-startup",
    )
}
