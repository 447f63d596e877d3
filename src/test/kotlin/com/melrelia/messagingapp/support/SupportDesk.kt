/*
 * Test helpers for two sides of the support feature: JSON calls to the server at StandIn.baseUrl,
 * acting as staff or as an account, and Compose test-rule extensions that find text, tap it and
 * locate text fields. Every REST call goes through send. send serialises the body and adds an
 * Authorization header only when a bearer value is given. It fails on any unsuccessful status with
 * the method, path, code and response text. Staff calls pass no bearer, while ticket uses the
 * account's bearer from TestAccounts.
 */
package com.melrelia.messagingapp.support

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Support staff on the stand-in, and the phone's screens used to reach them. */
internal object SupportDesk {
    /**
     * One client is shared by every helper call.
     */
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    /**
     * Returns the response body parsed as a JSON object; a body that is not a JSON object makes
     * JSONObject throw.
     */
    private fun send(method: String, path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val request = Request.Builder().url(StandIn.baseUrl + path).method(method, body.toString().toRequestBody(json))
            .apply { bearer?.let { header("Authorization", it) } }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return JSONObject(text)
        }
    }

    fun faqs(vararg questions: String) {
        val list = JSONArray()
        // Ids run faq-0, faq-1 and so on, each answer is "Answer" plus the same index, and every
        // entry uses the account category.
        questions.forEachIndexed { i, q -> list.put(JSONObject().put("id", "faq-$i").put("category", "account").put("question", q).put("answer", "Answer $i")) }
        send("PUT", "api/support/staff/faqs", JSONObject().put("faqs", list))
    }

    /** A ticket opened by [account] over REST; returns the ticket JSON. */
    fun ticket(account: AuthResponse, subject: String): JSONObject = send(
        "POST", "api/support/tickets",
        JSONObject().put("subject", subject).put("category", "account").put("priority", "normal").put("message", "Help please"),
        TestAccounts.bearer(account),
    ).getJSONObject("ticket")

    fun staffReply(ticketId: String, text: String) {
        send("POST", "api/support/staff/tickets/$ticketId/reply", JSONObject().put("message", text))
    }

    /**
     * Passes once at least one node's text equals [text] exactly; it times out after 10 seconds by
     * default.
     */
    fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.tap(text: String) {
        waitFor(text)
        // Taps the first match. The scroll is tried but its failure is ignored, as for nodes
        // outside a scrollable container, and the click happens either way.
        onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        // waitForIdle lets the UI settle before the caller's next step.
        waitForIdle()
    }

    fun ComposeTestRule.field(label: String): SemanticsNodeInteraction {
        // Looks for a node that accepts text input and shows [label], as a text field with that
        // label does.
        waitUntil(10_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodes(hasSetTextAction() and hasText(label))[0]
    }

    /**
     * Checks once without waiting, unlike waitFor.
     */
    fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
