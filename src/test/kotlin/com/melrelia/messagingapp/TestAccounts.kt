package com.melrelia.messagingapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.AuthRequest
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/**
 * Accounts on the server stand-in, made through the app's own API classes: a fresh user per call,
 * a guardian linked to a child through the invitation flow, and a signed-in phone (the app's
 * SessionManager holding the login, as after AuthScreen).
 */
object TestAccounts {
    const val PASSWORD = "Secret-pass-1"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    val api: AuthApiService get() = AuthApiService()

    val invitations: InvitationApi
        get() = Retrofit.Builder().baseUrl(AppConfig.BASE_URL).client(AuthHttp.base)
            .addConverterFactory(GsonConverterFactory.create()).build().create(InvitationApi::class.java)

    fun register(name: String = "user"): AuthResponse = runBlocking {
        val unique = "$name-${UUID.randomUUID().toString().take(8)}"
        val response = api.register(AuthRequest("$unique@example.test", PASSWORD, unique))
        checkNotNull(response.body()) { "register failed: ${response.code()} ${response.errorBody()?.string()}" }
    }

    fun login(email: String): AuthResponse = runBlocking {
        val response = api.login(AuthRequest(email, PASSWORD))
        checkNotNull(response.body()) { "login failed: ${response.code()} ${response.errorBody()?.string()}" }
    }

    /** Registers a guardian and a child and links them: invitation, redeem, guardian's confirmation. */
    fun family(): Pair<AuthResponse, AuthResponse> = runBlocking {
        val guardian = register("guardian")
        val child = register("child")
        val invite = checkNotNull(invitations.create(bearer(guardian), mapOf("type" to "FAMILY_CHILD")).body())
        invitations.redeem(bearer(child), mapOf("token" to invite.token))
        check(invitations.confirmParent(bearer(guardian), invite.id).isSuccessful)
        // The link makes the second account a child: its next sign-in carries that role.
        guardian to login(email(child))
    }

    /** The phone signed in as [account], as MainActivity leaves it after sign-in. */
    fun signIn(account: AuthResponse) {
        SessionManager.saveLogin(context, account)
    }

    fun bearer(account: AuthResponse) = "Bearer ${account.token}"

    fun email(account: AuthResponse) = "${account.username}@example.test"
}
