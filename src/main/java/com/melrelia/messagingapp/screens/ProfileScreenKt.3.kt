/*
 * Renders a profile editing form: a tappable circular avatar, a header line, four text fields and
 * a save button, all reading and writing MutableState holders passed in by the caller. Tapping the
 * avatar starts the supplied activity-result launcher for images, and the button launches
 * saveProfile in the given coroutine scope with the context, service, user id and the current
 * state holders. The private helpers below wrap each holder's value, so reads happen during
 * composition and typing writes back into the same holders the save call receives. The form itself
 * writes name, email, phone and bio, but only reads avatarUrl, isSaving, headerTitle and
 * saveEnabled.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileFormColumn(
    launcher: ManagedActivityResultLauncher<*, *>,
    textFieldColors: TextFieldColors,
    scope: CoroutineScope,
    service: AuthApiService,
    userId: String,
    context: Context,
    avatarUrl: MutableState<String>,
    name: MutableState<String>,
    isSaving: MutableState<Boolean>,
    headerTitle: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    bio: MutableState<String>,
    saveEnabled: MutableState<Boolean>,
) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The outer 80dp box is the click target for the whole avatar, so a tap on the image
            // or on the badge opens the picker. Its BottomEnd alignment only affects the badge
            // Surface, because the inner box fills the full size.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clickable { launchAvatarPicker(launcher) },
                contentAlignment = Alignment.BottomEnd,
            ) {
                // Clip comes before background and border, so the tint, the image and the saving
                // overlay drawn inside are all cut to the circle.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(cobalt.copy(alpha = 0.15f))
                        .border(2.dp, cobalt.copy(alpha = 0.4f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Show the saved avatar; fall back to initials only when no avatar exists.
                    if (avatarUrl(avatarUrl).isNotBlank()) {
                        // Any non-blank string is handed to the image loader unchanged; a
                        // whitespace-only value goes to the initials branch instead.
                        AsyncImage(
                            model = avatarUrl(avatarUrl),
                            contentDescription = "Profile Avatar",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Takes the first two characters of the raw name, not the first letter of
                        // each word: "maple" gives "MA", "jo lee" gives "JO", and an empty name
                        // falls back to "ME".
                        val initials = name(name).take(2).uppercase()
                        Text(
                            text = initials.ifEmpty { "ME" },
                            color = cobalt,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Show a centered spinner while the avatar is being uploaded/saved.
                    if (isSaving(isSaving)) {
                        // Declared after the image or initials so it draws on top of them, dimming
                        // the circle with half-opacity black behind a small centered white
                        // spinner.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                            )
                        }
                    }
                }

                // An empty 26dp cobalt circle. As the second child of the BottomEnd box it
                // overlaps the avatar's lower-right edge, and because it sits outside the inner
                // clip it is not cut by the circle.
                Surface(
                    modifier = Modifier.size(26.dp),
                    shape = CircleShape,
                    color = cobalt,
                    shadowElevation = 2.dp,
                ) {}
            }

            // Falls back to the name when the header title is blank: a title of "" with name
            // "maple" shows "maple". If both are blank, the line is empty.
            Text(
                text = headerTitle(headerTitle).ifBlank { name(name) },
                color = obsidian,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )

            // Each field is controlled. Its text comes from the state, and the change callback
            // writes the new text back, which recomposes the field; without that write, typed
            // characters would not appear. The same holders go to saveProfile, so a save uses
            // whatever is on screen.
            OutlinedTextField(
                value = name(name),
                onValueChange = { setName(name, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = textFieldColors,
            )

            OutlinedTextField(
                value = email(email),
                onValueChange = { setEmail(email, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = textFieldColors,
            )

            OutlinedTextField(
                value = phone(phone),
                onValueChange = { setPhone(phone, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = textFieldColors,
            )

            // Unlike the other fields, the bio wraps and shows up to three lines. maxLines limits
            // visible height, not how much text can be entered.
            OutlinedTextField(
                value = bio(bio),
                onValueChange = { setBio(bio, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bio") },
                singleLine = false,
                maxLines = 3,
                shape = RoundedCornerShape(14.dp),
                colors = textFieldColors,
            )

            // The click only starts a coroutine in the caller's scope and returns at once. This
            // form never changes saveEnabled, so whether repeated taps start more saves depends on
            // how the caller sets that holder.
            FamSafePrimaryButton(
                text = "Save Profile",
                onClick = {
                    scope.launch { saveProfile(context, isSaving, bio, phone, avatarUrl, name, email, service, userId) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = saveEnabled(saveEnabled),
            )
        }
}

private fun launchAvatarPicker(launcher: ManagedActivityResultLauncher<*, *>) {
    @Suppress("UNCHECKED_CAST")
    (launcher as ManagedActivityResultLauncher<String, *>).launch("image/*")
}

/**
 * Reading state.value while composing registers the read, so the form recomposes whenever the
 * holder changes, even though the read happens inside this helper.
 */
private fun avatarUrl(state: MutableState<String>): String = state.value

private fun name(state: MutableState<String>): String = state.value

/**
 * Writes go straight into the shared holder with no trimming or validation; setEmail, setPhone and
 * setBio follow the same pattern.
 */
private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun headerTitle(state: MutableState<String>): String = state.value

private fun email(state: MutableState<String>): String = state.value

private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun phone(state: MutableState<String>): String = state.value

private fun setPhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun bio(state: MutableState<String>): String = state.value

private fun setBio(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The button's enabled flag follows this holder and updates on recomposition whenever the caller
 * changes it.
 */
private fun saveEnabled(state: MutableState<Boolean>): Boolean = state.value
