/*
 * Shows a dialog that previews an invitation token for the signed-in user and lets them redeem it.
 * When the dialog opens, a LaunchedEffect fetches the preview. The preview's type picks the title
 * and button text, and its eligibleToAccept flag enables the accept button. Accepting sets done,
 * which blocks dismissal, and sends redeem in a coroutine. On success it records a trace event,
 * shows a message for the invitation type, waits and calls onClosed; on rejection or an exception
 * it clears done so the user can retry.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationPreview
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.CVibe
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Composable
internal fun invitationApi(): InvitationApi = remember {
    // remember has no keys, so the Retrofit instance is built once and kept across recompositions
    // of the caller.
    Retrofit.Builder()
        .client(AuthHttp.base)
        .baseUrl(AppConfig.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(InvitationApi::class.java)
}

@Composable
fun InvitationAcceptanceDialog(
    authToken: String,
    pendingToken: String,
    api: InvitationApi? = null,
    onClosed: () -> Unit,
) {
    // An api passed in takes precedence over the default built by invitationApi().
    val safeApi = api ?: invitationApi()
    // Strips one leading "Bearer " and trims before adding it back, so "Bearer abc" and "abc" both
    // become "Bearer abc". The check is case-sensitive: "bearer abc" becomes "Bearer bearer abc".
    val bearer = "Bearer ${authToken.removePrefix("Bearer ").trim()}"
    val scope = rememberCoroutineScope()
    // Keyed on both tokens, so changing either one resets all four states to their initial values.
    var preview by remember(authToken, pendingToken) { mutableStateOf<InvitationPreview?>(null) }
    var resultMessage by remember(authToken, pendingToken) { mutableStateOf<String?>(null) }
    // Stays true from the accept tap until redeem fails; while true it disables the button and
    // ignores both dismiss paths.
    var done by remember(authToken, pendingToken) { mutableStateOf(false) }
    var statusText by remember(authToken, pendingToken) { mutableStateOf<String?>(null) }

    // Reruns when either token changes, cancelling any preview request still in flight.
    LaunchedEffect(pendingToken, authToken) {
        try {
            val response = safeApi.preview(bearer, mapOf("token" to pendingToken))
            // Assigned before the success check; Retrofit returns a null body for error responses,
            // so a failed preview leaves preview null and the button disabled.
            preview = response.body()
            if (!response.isSuccessful) {
                resultMessage = "This invitation is unavailable or expired."
            }
        } catch (_: Exception) {
            resultMessage = "Invitation unavailable. No connection was created."
        }
    }

    val shape = RoundedCornerShape(20.dp)
    AlertDialog(
        onDismissRequest = { if (!done) onClosed() },
        title = {
            val title = when (preview?.type) {
                "FAMILY_CHILD" -> "Join supervised family"
                "FAMILY_ADULT" -> "Join adult family · no parental controls"
                else -> "Add friend"
            }
            Text(title, color = obsidian, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // This fallback also shows while the preview is still loading, because preview
                // starts as null.
                Text(
                    preview?.displayCopy
                        ?: "The invitation is invalid, expired, already used, revoked, or not meant for this account.",
                    color = obsidian.copy(alpha = 0.82f),
                )
                // Non-null only from the tap until a failure clears it, or on success until the
                // dialog closes.
                AnimatedVisibility(statusText != null) {
                    Text(
                        statusText.orEmpty(),
                        color = obsidian,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Holds either a preview failure or the outcome of redeem; a later outcome
                // overwrites an earlier one.
                resultMessage?.let {
                    Text(
                        it,
                        color = obsidian.copy(alpha = 0.78f),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = preview?.eligibleToAccept == true && !done,
                onClick = {
                    done = true
                    statusText = "Accepting invitation..."
                    scope.launch {
                        try {
                            val response =
                                safeApi.redeem(bearer, mapOf("token" to pendingToken))
                            if (response.isSuccessful) {
                                INVITATION_UI_TRACE.event(
                                    "InviteAccepted",
                                    "success",
                                )
                                statusText = "Invitation successfully accepted."
                                // A null preview type gives no message; "FAMILY_CHILD" and any
                                // type not listed fall to the child-login text.
                                resultMessage = preview?.type?.let { invitationType ->
                                    when (invitationType) {
                                        "FRIEND" -> "This person is now your friend."
                                        "FAMILY_ADULT" -> "This account is now linked to that adult family."
                                        else -> "Moving to the child login…"
                                    }
                                }
                                // Keeps the success text visible for 1200 ms before closing; done
                                // stays true, so the dialog cannot be dismissed meanwhile.
                                delay(1200)
                                onClosed()
                            } else {
                                INVITATION_UI_TRACE.event(
                                    "InviteAccepted",
                                    "backend_rejected",
                                )
                                // Clearing done re-enables the button, provided the preview is
                                // still eligible, so the user can try again.
                                done = false
                                statusText = null
                                resultMessage = "This invitation could not be accepted."
                            }
                        } catch (_: Exception) {
                            INVITATION_UI_TRACE.event(
                                "InviteAccepted",
                                "backend_unavailable",
                            )
                            // An exception is handled like a rejection, but a different message
                            // tells the user no connection was made.
                            done = false
                            statusText = null
                            resultMessage = "Invitation unavailable. No connection was created."
                        }
                    }
                },
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CVibe,
                    contentColor = Color.White,
                ),
            ) {
                // The label matches the child-login message shown after a successful FAMILY_CHILD
                // redeem.
                Text(
                    if (preview?.type == "FAMILY_CHILD") "Accept and go to login" else "Accept invitation"
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = { if (!done) onClosed() },
                colors = ButtonDefaults.textButtonColors(contentColor = obsidian),
            ) { Text("Not now") }
        },
        shape = shape,
        containerColor = Color.White,
    )
}
