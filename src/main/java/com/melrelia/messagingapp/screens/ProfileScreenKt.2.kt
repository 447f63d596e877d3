/*
 * Shows the account settings hub and five sub-screens (profile editing, privacy, safety setup,
 * family sharing and support) chosen by one saved integer index, where -1 is the hub. On first
 * composition it loads the server profile once per userId and token pair into remembered text
 * states, which every sub-screen reads and edits in place. The avatar upload, the profile save and
 * the load each run in coroutines through a single AuthApiService instance. Two shared flows drive
 * the screen from outside: a pending family-location owner forces the Family tab open, and the OTA
 * download state puts a progress dialog on top. A string-keyed state picks which list the language
 * or timezone dialog shows.
 */
package com.melrelia.messagingapp.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.ProfileUpdateResponse
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeSection
import com.melrelia.messagingapp.components.FamSafeSettingsRow
import com.melrelia.messagingapp.components.UpdateProgressDialog
import com.melrelia.messagingapp.family.FamilyLocationNavigation
import com.melrelia.messagingapp.support.SupportEntryRow
import com.melrelia.messagingapp.support.SupportHubScreen
import com.melrelia.messagingapp.ui.theme.Blue500
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Coral
import com.melrelia.messagingapp.ui.theme.Emerald
import com.melrelia.messagingapp.ui.theme.Gray400
import com.melrelia.messagingapp.ui.theme.Gray500
import com.melrelia.messagingapp.ui.theme.Navy800
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Purple500
import com.melrelia.messagingapp.utils.OtaPhase
import com.melrelia.messagingapp.utils.OtaUpdater
import kotlinx.coroutines.launch

/**
 * The hub back row is hidden only when isTopLevel is true, and the system bar padding is dropped
 * then too. The admin row needs both isAdmin and a non-null onAdmin, and a null onSignOut hides
 * the sign-out row. onBack runs only from the hub; on a sub-screen the back button returns to the
 * hub instead.
 */
@Composable
fun ProfileScreen(
    token: String,
    userId: String,
    familyId: String,
    userEmail: String,
    isTopLevel: Boolean = false,
    isAdmin: Boolean = false,
    onAdmin: (() -> Unit)? = null,
    onSignOut: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // The context serves the toasts, the content resolver read, the system settings intent and the
    // OTA update check.
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves the composition, so
    // an upload or save in progress stops with it.
    val scope = rememberCoroutineScope()
    // One service instance serves the profile load, the avatar upload and the profile save for as
    // long as this composition lives.
    val service = remember { AuthApiService() }

    // Starts as "Loading..." until the profile below arrives. While isLoading is true, the hub
    // header shows a generic label instead of this text.
    var nameState = remember { mutableStateOf("Loading...") }
    // Filled only by the profile load; no field edits it, and it is shown only on the hub account
    // card.
    var emailState = remember { mutableStateOf("") }
    // Shared by the phone fields on Account & profile and Privacy & security, so an edit in either
    // screen shows in the other.
    var phoneState = remember { mutableStateOf("") }
    // Not filled by the profile load, so it starts empty on every visit until the user types an
    // address.
    var addressState = remember { mutableStateOf("") }
    // Shared the same way as the phone number: both sub-screens edit this one value.
    var pinState = remember { mutableStateOf("") }
    // Holds the stored image URL as text. Blank means no picture, and the avatar then shows the
    // name's first letter instead.
    var avatarState = remember { mutableStateOf("") }
    // Location, birthday and gender start empty and are not filled from the loaded profile; Save
    // Profile sends them as they stand.
    var locationState = remember { mutableStateOf("") }
    var birthdayState = remember { mutableStateOf("") }
    var genderState = remember { mutableStateOf("") }
    // Language and timezone are set only from the selection dialog, and Save Profile does not send
    // either of them.
    var languageState = remember { mutableStateOf("") }
    var timezoneState = remember { mutableStateOf("") }
    // Null means no dialog. "language" shows the language list, and any other non-null value shows
    // the timezone list.
    var dialogState = remember { mutableStateOf<String?>(null) }
    // Set back to false only once, after the first load finishes. A restart of the load does not
    // set it to true again.
    var isLoading = remember { mutableStateOf(true) }
    // Set to "Profile unavailable" only when the profile load returns nothing usable.
    var errorState = remember { mutableStateOf("") }
    // The values are -1 for the hub and 0 to 4 for the sub-screens; the hub rows set the indices.
    // Only this value uses rememberSaveable, so after a configuration change the open screen is
    // kept, while the text fields fall back to their remembered defaults.
    val selectedTab = rememberSaveable { mutableIntStateOf(-1) }

    // A cancelled picker delivers a null uri, so nothing runs. The whole file is read into memory
    // and uploaded; the URL the server stores it under is what gets sent as imageUrl.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The try covers only opening and reading the picked file; a failure here, such as a
            // revoked permission, gives the "Error selecting image" toast.
            try {
                // openInputStream can return null, and then bytes is null and nothing further
                // happens, not even a toast.
                val inputStream = context.contentResolver.openInputStream(it)
                // use closes the stream once readBytes has returned, including when the read
                // throws.
                val bytes = inputStream?.use { stream -> stream.readBytes() }
                bytes?.let { imgBytes ->
                    scope.launch {
                        // This runs in the coroutine after the surrounding try has already
                        // returned, so that catch does not cover the upload or its result
                        // handling; a failed upload counts as a failed update.
                        val uploadedUrl = runCatching {
                            // The upload wraps the token with AuthApiService.bearer, while
                            // updateProfileImage below gets the token unchanged. An exception, a
                            // missing body or a missing url all become null here.
                            service.uploadProfilePicture(AuthApiService.bearer(token), userId, imgBytes).body()?.url
                        }.getOrNull()
                        // A made-up "error" response lets a failed upload and a failed update
                        // share the one failure branch below.
                        val result = if (uploadedUrl == null) ProfileUpdateResponse("error")
                            else service.updateProfileImage(token = token, userId = userId, imageUrl = uploadedUrl)
                        // Only the exact status "success" counts; any other status, including
                        // null-like values, shows the failure toast.
                        if (result.status == "success") {
                            // A success without an image stores an empty string, so the avatar
                            // falls back to the first-letter placeholder.
                            avatarState.value = result.image ?: ""
                            android.widget.Toast.makeText(context, "Profile image updated!", android.widget.Toast.LENGTH_SHORT).show()
                        } else {
                            android.widget.Toast.makeText(context, "Failed to update image", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Only errors thrown while opening or reading the file reach this toast.
                android.widget.Toast.makeText(context, "Error selecting image", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Fills the fields from the server profile. isLoading is cleared either way, so the
    // sub-screens open even when the profile could not be loaded.
    LaunchedEffect(userId, token) {
        // The "Bearer " prefix is stripped and the rest trimmed, so fetchUserProfile gets the bare
        // token either way. For example, "Bearer abc " becomes "abc " and then "abc". A thrown
        // error, an unsuccessful response and a null body all give null.
        val profile = runCatching { fetchUserProfile(service, token.removePrefix("Bearer ").trim(), userId) }
            .getOrNull()?.takeIf { it.isSuccessful }?.body()
        if (profile != null) {
            // Username and email are taken as they are, while a null phone number or picture URL
            // becomes an empty string.
            nameState.value = profile.username
            emailState.value = profile.email
            phoneState.value = profile.phone_number.orEmpty()
            avatarState.value = profile.profile_picture_url.orEmpty()
        } else {
            // Clearing "Loading..." stops the avatar placeholder from showing "L" and leaves the
            // hub card name line empty.
            nameState.value = ""
            errorState.value = "Profile unavailable"
        }
        // Because the effect is keyed on userId and token, a change of either runs the load again,
        // but the old values stay visible until it finishes.
        isLoading.value = false
    }

    // A family location request for this account opens Family & sharing, where it is reviewed;
    // clearing pendingOwner makes the request act once.
    val pendingFamilyOwner by FamilyLocationNavigation.pendingOwner.collectAsState()
    // Keyed on userId as well, so a request already pending is checked again when the account
    // changes. Requests for another owner stay pending.
    LaunchedEffect(pendingFamilyOwner, userId) {
        if (pendingFamilyOwner == userId) {
            // Index 3 is Family & sharing, the same index the hub's family row sets.
            selectedTab.value = 3
            FamilyLocationNavigation.pendingOwner.value = null
        }
    }

    // Progress of an update started from "App updates", shown until dismissed.
    val otaDownloadState by OtaUpdater.downloadState.collectAsState()
    // Drawn outside the main column, so the dialog sits over whichever screen is open. Any phase
    // other than Idle keeps it on screen.
    if (otaDownloadState.phase != OtaPhase.Idle) {
        // OtaUpdater.dismissDownloadStatus is passed as the dismiss action of the dialog.
        UpdateProgressDialog(otaDownloadState, OtaUpdater::dismissDownloadStatus)
    }

    // One colour set shared by every text field on the Account & profile and Privacy & security
    // screens.
    val colors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedPlaceholderColor = Gray500,
        unfocusedPlaceholderColor = Gray500,
        focusedLabelColor = Gray400,
        unfocusedLabelColor = Gray500,
        cursorColor = Blue500,
        focusedIndicatorColor = Purple500,
        unfocusedIndicatorColor = Gray500,
        focusedContainerColor = Navy800,
        unfocusedContainerColor = Navy800
    )

    // System bar padding is added only when the screen is not top-level.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(if (!isTopLevel) Modifier.statusBarsPadding().navigationBarsPadding() else Modifier),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The back row shows on every sub-screen, and on the hub only when the screen is not
        // top-level.
        if (!(isTopLevel && selectedTab.value < 0)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // On a sub-screen this returns to the hub (index -1); on the hub it calls onBack.
                TextButton(
                    onClick = { if (selectedTab.value >= 0) selectedTab.value = -1 else onBack() },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("‹  Back") }
            }
            Spacer(Modifier.height(4.dp))
        }
        // The list order must match the tab indices; for example, index 3 gives "Family &
        // sharing".
        Text(
            text = if (selectedTab.value < 0) "Your account & preferences"
                   else listOf("Account & profile", "Privacy & security", "Safety & device", "Family & sharing", "Help & support")[selectedTab.value],
            color = Obsidian, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall
        )
        // The hub appears at once, even while the profile is still loading; only the sub-screens
        // wait for the load.
        Spacer(Modifier.height(14.dp))

        // Settings hub: each entry opens its own full-width screen.
        if (selectedTab.value < 0) {
            // weight(1f) gives the hub the height left below the title, and that space scrolls
            // when the rows overflow.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp), color = Obsidian, contentColor = Color.White
                ) {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Box(
                                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp))
                                    .background(Cobalt.copy(alpha = 0.18f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Outlined.Person, null, tint = Cobalt, modifier = Modifier.size(22.dp))
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Until loading ends a generic label shows; after a failed load
                                // the name is empty, so this line is blank.
                                Text(
                                    if (isLoading.value) "Signed-in account" else nameState.value,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = Color.White,
                                    fontWeight = FontWeight.Black,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    emailState.value,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.72f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }

                // Settings are grouped by purpose.
                FamSafeSection("Account & privacy")
                // Each row sets a tab index. The hub order differs from the index order: Family
                // (3) is listed before Safety (2).
                FamSafeSettingsRow(
                    title = "Account & profile",
                    detail = "Avatar, name, email and emergency contact",
                    icon = Icons.Outlined.Person,
                    onClick = { selectedTab.value = 0 }
                )
                FamSafeSettingsRow(
                    title = "Privacy & security",
                    detail = "Password and account protection",
                    icon = Icons.Outlined.Lock,
                    onClick = { selectedTab.value = 1 }
                )

                FamSafeSection("Family & safety")
                // Sets the same index 3 that a pending family location request opens.
                FamSafeSettingsRow(
                    title = "Family, invitations & sharing",
                    detail = "Pair a child, add friends and manage location consent",
                    icon = Icons.Outlined.People,
                    accent = Emerald,
                    onClick = { selectedTab.value = 3 }
                )
                // Index 2 opens the safety and SOS setup screen.
                FamSafeSettingsRow(
                    title = "Safety & device",
                    detail = "Hardware SOS and accessibility setup",
                    icon = Icons.Outlined.HealthAndSafety,
                    accent = Coral,
                    onClick = { selectedTab.value = 2 }
                )

                FamSafeSettingsRow(
                    title = "Device permissions & background operation",
                    detail = "Review the existing FamSafe permission controls",
                    icon = Icons.Outlined.PhoneAndroid,
                    onClick = {
                        runCatching {
                            // Opens the system app-details page for this package. The new-task
                            // flag lets the intent start from this context, and runCatching drops
                            // the error if no activity can handle it.
                            context.startActivity(
                                android.content.Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    android.net.Uri.parse("package:${context.packageName}")
                                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                )

                FamSafeSection("App & account")
                // Gets the userEmail parameter rather than the loaded email, so it does not wait
                // for the profile load.
                SupportEntryRow(userEmail = userEmail, onClick = { selectedTab.value = 4 })
                FamSafeSettingsRow(
                    title = "App updates",
                    detail = "Check for an available FamSafe update",
                    icon = Icons.Outlined.SystemUpdate,
                    // Checks the update server, then downloads and installs in the app; a toast
                    // says so when there is no update.
                    onClick = { OtaUpdater.checkAndDownloadUpdate(context) }
                )
                // The section header and the row appear only together, and only when both
                // conditions hold.
                if (isAdmin && onAdmin != null) {
                    FamSafeSection("Administration")
                    FamSafeSettingsRow(
                        title = "Administration",
                        detail = "User management, global alerts and notices",
                        icon = Icons.Outlined.AdminPanelSettings,
                        accent = Coral,
                        onClick = onAdmin
                    )
                }
                // With no sign-out callback, the row is left out entirely.
                onSignOut?.let {
                    FamSafeSettingsRow(
                        title = "Sign out",
                        detail = "End this account’s session on this device",
                        icon = Icons.Outlined.Logout,
                        accent = Coral,
                        onClick = it
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
        } else if (isLoading.value) {
            // Sub-screens show a spinner until the first load ends, so their fields never open on
            // the "Loading..." placeholder.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Cobalt) }
        } else {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // No else branch, so an index outside 0 to 4 leaves the box empty.
                when (selectedTab.value) {
                    0 -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .imePadding()
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            FamSafeCard {
                                // A blank value or a parse error gives null, which selects the
                                // first-letter placeholder.
                                val imageUri = if (avatarState.value.isBlank()) null else try { android.net.Uri.parse(avatarState.value) } catch (e: Exception) { null }

                                Box(modifier = Modifier.padding(top = 16.dp)) {
                                    if (imageUri != null) {
                                        // Loads the stored image from its URI and crops it into a
                                        // 100 dp circle.
                                        coil.compose.AsyncImage(
                                            model = imageUri,
                                            contentDescription = "Profile picture",
                                            modifier = Modifier.size(100.dp).clip(RoundedCornerShape(50.dp)),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else {
                                        Box(modifier = Modifier.size(100.dp).clip(RoundedCornerShape(50.dp)).background(Navy800), contentAlignment = Alignment.Center) {
                                            // Shows the first character in uppercase; for example,
                                            // "maria" gives "M", and an empty name gives a blank
                                            // circle.
                                            Text(nameState.value.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.displayMedium)
                                        }
                                    }

                                    Box(
                                        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(16.dp)).background(Purple500).clickable { launcher.launch("image/*") }.align(Alignment.BottomEnd),
                                        contentAlignment = Alignment.Center
                                    ) { Text("📷", style = MaterialTheme.typography.labelSmall) }
                                }
                                // Editing here also changes the name on the hub card, since both
                                // read the same state.
                                OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = colors)
                                OutlinedTextField(value = phoneState.value, onValueChange = { phoneState.value = it }, label = { Text("Phone (WhatsApp #)") }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = colors, placeholder = { Text("Include country code", color = Gray500) })
                                OutlinedTextField(value = addressState.value, onValueChange = { addressState.value = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = colors)
                                OutlinedTextField(value = pinState.value, onValueChange = { pinState.value = it }, label = { Text("PIN Code") }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = colors)

                                LocationPicker(value = locationState.value, onValueChange = { locationState.value = it }, modifier = Modifier.fillMaxWidth())
                                DatePickerField(label = "Birthday", value = birthdayState.value, onValueChange = { birthdayState.value = it }, modifier = Modifier.fillMaxWidth())
                                GenderDropdown(value = genderState.value, onValueChange = { genderState.value = it })

                                // The name is checked after trimming; for example, " A " trims to
                                // "A", which has length 1, so the toast shows and no request is
                                // sent.
                                Button(onClick = {
                                    if (nameState.value.trim().length < 2) {
                                        android.widget.Toast.makeText(context, "Name too short", android.widget.Toast.LENGTH_SHORT).show()
                                        // Leaves only the click handler, so no request is
                                        // launched.
                                        return@Button
                                    }
                                    scope.launch {
                                        // Sends every field trimmed, with the token unchanged.
                                        // Email, image, language and timezone are not part of this
                                        // request.
                                        val res = service.updateProfile(
                                            token = token,
                                            name = nameState.value.trim(),
                                            phone = phoneState.value.trim(),
                                            address = addressState.value.trim(),
                                            pin = pinState.value.trim(),
                                            location = locationState.value.trim(),
                                            birthday = birthdayState.value.trim(),
                                            gender = genderState.value.trim()
                                        )
                                        // On failure it shows the server's message, or "Save
                                        // failed" when there is none.
                                        android.widget.Toast.makeText(
                                            context,
                                            if (res.status == "success") "Saved!" else res.message ?: "Save failed",
                                            android.widget.Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Purple500)) { Text("Save Profile") }
                            }
                        }
                    }
                    // These fields edit the same phone and PIN states as Account & profile. There
                    // is no save button here, so the edits are sent only by Save Profile there.
                    1 -> {
                        Column(
                            modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            FamSafeCard {
                                OutlinedTextField(
                                    value = phoneState.value, onValueChange = { phoneState.value = it },
                                    label = { Text("Phone number") }, singleLine = true,
                                    modifier = Modifier.fillMaxWidth(), colors = colors,
                                    leadingIcon = { Icon(Icons.Outlined.Phone, null) }
                                )
                                OutlinedTextField(
                                    value = pinState.value, onValueChange = { pinState.value = it },
                                    label = { Text("Area PIN / postcode") }, singleLine = true,
                                    modifier = Modifier.fillMaxWidth(), colors = colors,
                                    leadingIcon = { Icon(Icons.Outlined.LocationOn, null) }
                                )
                                Text("Language & region", style = MaterialTheme.typography.labelLarge, color = Gray500)
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Each button only records which list to show; the dialog
                                    // below the column reads that value.
                                    OutlinedButton(onClick = { dialogState.value = "language" }, modifier = Modifier.weight(1f)) {
                                        // A blank value only displays "English" as the default;
                                        // the state itself stays empty.
                                        Text(languageState.value.ifBlank { "English" }, maxLines = 1)
                                    }
                                    OutlinedButton(onClick = { dialogState.value = "timezone" }, modifier = Modifier.weight(1f)) {
                                        Text(timezoneState.value.ifBlank { "UTC" }, maxLines = 1)
                                    }
                                }
                                Text(
                                    text = "🔒 FamSafe never sells personal data. Self-tracking is opt-in, live location needs your explicit consent, and you can stop sharing or remove a tracking request at any time.",
                                    style = MaterialTheme.typography.bodySmall, color = Gray500
                                )
                            }
                        }
                    }
                    2 -> {
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // The SOS setup card takes no parameters from this screen.
                            SosSetupCard()
                        }
                    }
                    3 -> {
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Gets the token and userId as passed in, without the prefix stripping
                            // used by the profile load.
                            com.melrelia.messagingapp.screens.InvitationsScreen(
                                token = token,
                                userId = userId
                            )
                        }
                    }
                    // Not wrapped in a scrolling column, unlike the other tabs. Its own back
                    // action returns to the hub.
                    4 -> SupportHubScreen(userId, onBack = { selectedTab.value = -1 })
                }
            }
        }
    }

    // Drawn outside the main column, so it covers any screen, though only Privacy & security sets
    // it.
    if (dialogState.value != null) {
        val isLang = dialogState.value == "language"
        // isLang picks the list, the title and which state a tap writes to.
        val opts = if (isLang) LANGUAGES else TIMEZONES
        // An outside tap and Close both just clear dialogState, leaving the current choice
        // unchanged.
        AlertDialog(
            onDismissRequest = { dialogState.value = null },
            title = { Text(if (isLang) "Select Language" else "Select Timezone") },
            text = { LazyColumn { items(opts) { opt -> Text(opt, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { if (isLang) languageState.value = opt else timezoneState.value = opt; dialogState.value = null }) } } },
            confirmButton = { TextButton(onClick = { dialogState.value = null }) { Text("Close") } }
        )
    }
}
