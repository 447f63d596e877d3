/*
 * Renders a sign-in and account-creation form and runs the network exchange behind it. Form fields
 * live in remembered Compose state. The submit handler launches a coroutine that calls register
 * and then login, or only login, on the IO dispatcher through a Retrofit service created once. It
 * then checks the response on the composition's scope. A response with a user ID that passes the
 * supervision check is stored with LoginHandoff and only then reaches onLoginSuccess, while
 * loginRequest builds the login body and adds device fields only when RenewableSessions is
 * enabled.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.AuthRequest
import com.melrelia.messagingapp.components.FamSafeLightSystemBars
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.session.DeviceIdentity
import com.melrelia.messagingapp.session.LoginHandoff
import com.melrelia.messagingapp.session.RenewableSessions
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// --- Main Authentication Screen ---
@Composable
fun AuthScreen(onLoginSuccess: (String, String, String, Boolean) -> Unit) {
    FamSafeLightSystemBars()
    val context = LocalContext.current
    // Decides the titles, whether the Username field shows and which API calls handleAuth makes.
    // Toggling it keeps the typed email and password because each field has its own state.
    val isRegistering = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // True from submit until the coroutine's finally block. It disables both buttons, so a second
    // tap cannot start a parallel request while one is in flight.
    val isSubmitting = remember { mutableStateOf(false) }
    // Null hides the red error panel. Each submit clears it first, so an old message does not stay
    // up while the new request runs.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Built inside remember, so the Retrofit instance and its Gson converter are created once and
    // reused across recompositions rather than on every redraw.
    val authService = remember {
        Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(AuthHttp.base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
    }

    // State values are read inside the coroutine when it runs, so the request carries the text as
    // it stood when the button was pressed.
    val handleAuth: () -> Unit = {
        errorMessage.value = null
        isSubmitting.value = true

        coroutineScope.launch {
            try {
                // Both network calls run on Dispatchers.IO. The returned response is then handled
                // back on the composition's scope, where the state values are written.
                val response = withContext(Dispatchers.IO) {
                    if (isRegistering.value) {
                        val regResponse = authService.register(AuthRequest(email.value, password.value, username.value))
                        // A failed registration throws, so the login is skipped and the catch
                        // block shows "Network error: Registration failed" rather than the
                        // credentials message.
                        if (!regResponse.isSuccessful) throw Exception("Registration failed")
                        // After a successful registration, the same email and password sign in at
                        // once, so both branches yield a login response to check below.
                        authService.login(loginRequest(context, email.value, password.value))
                    } else {
                        authService.login(loginRequest(context, email.value, password.value))
                    }
                }

                // Require a body before reading it.
                if (response.isSuccessful && response.body() != null) {
                    // The body was checked for null just above, which is what keeps this non-null
                    // assertion from throwing.
                    val authResponse = response.body()!!
                    val userId = authResponse.userId

                    // A supervised device only accepts the account it is supervised for.
                    if (!userId.isNullOrEmpty() && !SessionManager.signInAllowed(context, userId)) {
                        val who = SessionManager.retainedName(context) ?: "another account"
                        errorMessage.value = "This phone is supervised for $who. Sign in with that account. Your family can remove supervision from this phone."
                        // return@launch leaves only the coroutine. The finally block still resets
                        // isSubmitting, and onLoginSuccess is not called.
                        return@launch
                    }

                    if (userId.isNullOrEmpty()) {
                        errorMessage.value = "Authentication failed: Server response missing user ID."
                    } else {
                        // Hand off the full response before navigating.
                        LoginHandoff.put(authResponse)
                        // onboarding_complete may be null in the response, and a missing value is
                        // passed on as false.
                        onLoginSuccess(authResponse.token, userId, authResponse.role, authResponse.onboarding_complete ?: false)
                    }
                } else {
                    // Reached for any unsuccessful HTTP status or a successful response with no
                    // body. The server's error body is not read.
                    errorMessage.value = "Authentication failed. Check credentials."
                }

            } catch (e: Exception) {
                // Catches the thrown registration failure, network failures and any other
                // exception from the block. A null localizedMessage prints as the text "null".
                errorMessage.value = "Network error: ${e.localizedMessage}"
            } finally {
                isSubmitting.value = false
            }
        }
    }

    // System-bar and keyboard insets are padded before verticalScroll, so the card can still be
    // scrolled into view while the keyboard is open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(alabaster)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the card at 480dp on wide screens, and fillMaxWidth lets it take the full
        // width on phones. The 16dp padding comes after sizing, so the margin sits inside that
        // width.
        Surface(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(16.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            shadowElevation = 0.dp,
            tonalElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // --- FamSafe tag + titles ---
                FamSafeTag("FAMSAFE")
                Spacer(Modifier.height(16.dp))
                Text(
                    if (isRegistering.value) "Create Account" else "Welcome Back",
                    color = obsidian,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (isRegistering.value) "Create your FamSafe account, then connect with your circle." else "Keep your circle close. Sign in to FamSafe.",
                    color = slate,
                    fontSize = 13.sp
                )

                // A retained supervision session (expired or signed out)
                // shows which account to sign back in with.
                val retained = remember { SessionManager.retainedReason(context) }
                // The reason is read once through remember without keys, so the notice does not
                // follow later changes while this screen stays composed. A null reason hides the
                // notice entirely.
                retained?.let { reason ->
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0x1A2563EB),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        modifier = Modifier.testTag("auth_supervision_notice")
                    ) {
                        // Only REAUTH_REQUIRED gets the ended-sign-in wording. Every other
                        // retained reason uses the signed-out wording.
                        val lead = if (reason == SessionManager.Retained.REAUTH_REQUIRED)
                            "Your sign-in has ended. "
                        else
                            "You've signed out. "
                        // Unlike the reason, retainedName is read on each recomposition, with a
                        // generic fallback when it returns null.
                        Text(
                            text = lead + "Sign in again as " +
                                (SessionManager.retainedName(context) ?: "the same account") +
                                " to continue. Your family's settings on this phone stay on.",
                            color = slate,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(8.dp)
                        )
                    }
                }

                // --- Error Message Display (Visible feedback for all states) ---
                errorMessage.value?.let {
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0x33EF4444),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp
                    ) {
                        Text(it, color = Color(0xFFB84240), modifier = Modifier.padding(8.dp), fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(20.dp))

                // --- Input Fields ---

                if (isRegistering.value) {
                    // Shown only while registering. The typed value stays in state after toggling
                    // back to sign-in, but login requests never include it.
                    OutlinedTextField(
                        value = username.value,
                        onValueChange = { username.value = it },
                        label = { Text("Username") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                }

                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text("Email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(20.dp))

                // --- Submit Button (Brand Cobalt, white text) ---
                Button(
                    onClick = handleAuth,
                    enabled = !isSubmitting.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = cobalt),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                ) {
                    // While a request runs, the label switches to a waiting message. Together with
                    // the disabled state, this shows that the tap was accepted.
                    Text(
                        if (isSubmitting.value) "Please wait…" else (if (isRegistering.value) "Create Account" else "Sign In"),
                        color = Color.White
                    )
                }

                Spacer(Modifier.height(16.dp))

                // --- Toggle Register/Login (Brand Cobalt text) ---
                TextButton(
                    onClick = {
                        isRegistering.value = !isRegistering.value
                    },
                    enabled = !isSubmitting.value
                ) {
                    // Toggling does not clear errorMessage, so an error from the other mode stays
                    // visible until the next submit clears it.
                    Text(
                        text = if (isRegistering.value) "Already have an account? Sign in" else "Don't have an account? Sign up",
                        color = cobalt,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

// Renewable-session builds send the phone's identity with sign-in;
// otherwise only email and password are sent.
internal fun loginRequest(context: Context, email: String, password: String): AuthRequest {
    // With renewable sessions off, only email and password go into AuthRequest's shorter form, and
    // the device identity is never read.
    if (!RenewableSessions.enabled) {
        return AuthRequest(email, password)
    }
    // Arguments are positional. The third is null because login sends no username, which is the
    // slot the register call fills. It is followed by a true flag, the device identifier and name
    // from DeviceIdentity, and the platform string "android".
    return AuthRequest(
        email,
        password,
        null,
        true,
        DeviceIdentity.get(context),
        DeviceIdentity.deviceName(),
        "android"
    )
}
