/*
 * Shows a user's profile as a tabbed Compose screen. It loads the details from the backend, caches
 * the profile picture URL in shared preferences, and lets an editable profile change its picture
 * through an image picker and a two-step upload. A single integer tab state drives both the TabRow
 * and the content area: tab 4 replaces the whole screen with the support hub, and a pending family
 * owner from FamilyLocationNavigation switches the screen to Live Location. Network calls run on
 * Dispatchers.IO through an AuthApiService that is either injected or built from the shared HTTP
 * client. The screen also watches OTA update state so it can show an update dialog.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Merge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.components.FamSafeLightSystemBars
import com.melrelia.messagingapp.components.UpdateProgressDialog
import com.melrelia.messagingapp.family.FamilyLocationNavigation
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.support.SupportHubScreen
import com.melrelia.messagingapp.ui.theme.Alabaster
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.DesignLine
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.OtaPhase
import com.melrelia.messagingapp.utils.OtaUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Renders the profile of userId with the given token. isEditable adds the Edit tab and the edit
 * form, and onOpenFamily, when given, adds a Family tab that calls it instead of selecting a tab.
 * onBack is used both by system back on the Overview tab and by the back arrow in the edit form;
 * onOpenSupport, when given, replaces the MainActivity fallback in the Support Chat row.
 */
@Composable
fun ProfileScreen(
    token: String,
    userId: String,
    onBack: () -> Unit = {},
    isEditable: Boolean = false,
    isOwner: Boolean = false,
    onOpenSupport: (() -> Unit)? = null,
    onOpenFamily: (() -> Unit)? = null,
    /** Null builds a default Retrofit client. */
    service: AuthApiService? = null
) {
    FamSafeLightSystemBars()
    val context = LocalContext.current

    // Progress of a running OTA download, shown as a dialog until dismissed.
    val otaDownloadState by OtaUpdater.downloadState.collectAsState()
    // The dialog stays up for every phase but Idle, so it closes only once
    // OtaUpdater.dismissDownloadStatus sets the phase back to Idle.
    // An update the server offers is prompted for until "Later", "Close" or a finished install.
    val updateInfo = remember { mutableStateOf<com.melrelia.messagingapp.utils.UpdateInfo?>(null) }
    // Keyed on Unit, so the update check runs once when this screen enters composition and not
    // again on recomposition or tab changes.
    LaunchedEffect(Unit) { checkUpdateInfo(context, updateInfo) }
    if (otaDownloadState.phase != OtaPhase.Idle || updateInfo.value != null) {
        // The dismiss lambda clears updateInfo and resets the OTA status, which makes both parts
        // of the condition above false so the dialog leaves the composition.
        UpdateProgressDialog(otaDownloadState, { updateInfo.value = null; OtaUpdater.dismissDownloadStatus() }, updateInfo.value)
    }

    // The private "user_prefs" file here only caches the picture URL, under a key per user
    // ("profile_pic_" followed by userId), so different profiles don't overwrite each other's
    // cached picture.
    val preferences = remember { context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE) }
    // 0 = Overview (user id QR), 1 = Edit profile, 2 = Family (if offered),
    // 3 = Live Location, 4 = Support chat
    var selectedProfileTab by rememberSaveable(userId) { mutableStateOf(0) }
    // Other screens can request the Live Location tab for a given owner through this shared state,
    // even while this screen is already showing.
    val pendingFamilyOwner by FamilyLocationNavigation.pendingOwner.collectAsState()
    LaunchedEffect(pendingFamilyOwner, userId) {
        // Only a request for this same userId is honoured. Resetting the shared value to null
        // afterwards consumes the request, so it doesn't fire again when the effect restarts for
        // another userId.
        if (pendingFamilyOwner == userId) {
            selectedProfileTab = 3
            FamilyLocationNavigation.pendingOwner.value = null
        }
    }

    // The support hub takes over the whole screen and the function returns before any of the state
    // below is created. Coming back to tab 0 composes that state anew, so the profile load effect
    // runs again.
    if (selectedProfileTab == 4) {
        SupportHubScreen(
            userId,
            onBack = { selectedProfileTab = 0 },
        )
        return
    }

    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Shown in the header until the load finishes; the server value replaces it on success.
    var role by remember { mutableStateOf("user") }
    var bio by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    // Username and email as last loaded from the server.
    var lockedUsername by remember { mutableStateOf("") }
    var lockedEmail by remember { mutableStateOf("") }
    // Set by the emoji merge panel and cleared by the success banner's dismiss action; the profile
    // save flow shown here never sets it.
    var successMessage by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var profilePictureUrl by remember {
        // Seeds the picture from the cache so a previously seen avatar shows before the network
        // load completes; an absent key gives an empty string.
        mutableStateOf(preferences.getString("profile_pic_$userId", "") ?: "")
    }
    // Starts true so the "not available" text stays hidden until the first load has finished or
    // failed.
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    var isUploading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Normalises the token to its bare form, e.g. "Bearer abc " becomes "abc" and plain "abc"
    // stays "abc". The upload calls add "Bearer " back, while getUserProfile receives the bare
    // value.
    val cleanToken = remember(token) { token.removePrefix("Bearer ").trim() }

    // Rebuilt whenever the token or the injected service changes. Without an injected service it
    // builds a Gson-backed Retrofit client on AuthHttp.base and AppConfig.BASE_URL.
    val authService = remember(cleanToken, service) {
        service ?: Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
    }

    // Opens the system content picker. The callback runs with null when the user cancels, and the
    // let below then skips the upload entirely.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            scope.launch {
                try {
                    // The upload runs in the composition-bound scope, so leaving the screen
                    // cancels it; the finally block still clears isUploading.
                    isUploading = true
                    val inputStream = context.contentResolver.openInputStream(it)
                    // The whole image is read into memory. A null stream becomes an empty array,
                    // and an empty array skips both requests without any message.
                    val bytes = inputStream?.use { stream -> stream.readBytes() } ?: ByteArray(0)

                    if (bytes.isNotEmpty()) {
                        // 1. Upload pure multipart to our backend
                        val response = withContext(Dispatchers.IO) {
                            // Step one sends the raw bytes and expects the hosted URL back in the
                            // response body's url field.
                            authService.uploadProfilePicture(
                                token = "Bearer $cleanToken",
                                userId = userId,
                                file = bytes
                            )
                        }

                        // The picture is only replaced when the upload returns a success code with
                        // a body. A non-success response leaves the current picture and
                        // errorMessage unchanged.
                        if (response.isSuccessful && response.body() != null) {
                            val backendBody = response.body()!!
                            val newCloudinaryUrl = backendBody.url

                            // 2. Push the resulting live Cloudinary URL directly into the database
                            withContext(Dispatchers.IO) {
                                // Step two stores the returned URL on the user record as the
                                // single field profile_picture_url. The response of this call is
                                // not inspected before the local state is updated.
                                authService.saveJsonProfile(
                                    token = "Bearer $cleanToken",
                                    userId = userId,
                                    body = mapOf("profile_picture_url" to newCloudinaryUrl)
                                )
                            }
                            
                            // The new URL goes to both the on-screen state and the per-user cache,
                            // so the next visit starts with it even before the load completes.
                            profilePictureUrl = newCloudinaryUrl
                            preferences.edit().putString("profile_pic_$userId", newCloudinaryUrl).apply()
                        }
                    }
                } catch (e: Exception) {
                    // A failed upload keeps the current picture.
                    errorMessage = "Upload failed: ${e.message}"
                } finally {
                    isUploading = false
                }
            }
        }
    }


    // Keyed on userId and cleanToken, so switching profiles or tokens cancels any running load and
    // fetches again. isLoading is set back to true at each start.
    LaunchedEffect(userId, cleanToken) {
        isLoading = true
        try {
            val response = withContext(Dispatchers.IO) {
                authService.getUserProfile(cleanToken, userId)
            }
            // A missing body is treated the same as an error status, and the user sees only the
            // generic failure text.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                username = body.username
                email = body.email
                role = body.role
                // Nullable bio and phone become empty strings so the text fields always receive a
                // non-null value.
                bio = body.bio ?: ""
                phoneNumber = body.phone_number ?: ""
                lockedUsername = body.username
                lockedEmail = body.email

                // A null or blank server URL keeps whatever was cached, so an avatar is never
                // cleared by an empty value from the server.
                body.profile_picture_url?.let { cloudinaryUrl ->
                    if (cloudinaryUrl.isNotBlank()) {
                        profilePictureUrl = cloudinaryUrl
                        preferences.edit().putString("profile_pic_$userId", cloudinaryUrl).apply()
                    }
                }
            } else {
                errorMessage = "Failed to load profile details"
            }
        } catch (e: Exception) {
            errorMessage = "Network error: ${e.message}"
        } finally {
            isLoading = false
        }
    }

    // Shared by all four text fields in the edit form, so they keep the same white container and
    // Cobalt focus colours.
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Obsidian,
        unfocusedTextColor = Obsidian,
        focusedBorderColor = Cobalt,
        unfocusedBorderColor = DesignLine,
        focusedLabelColor = Cobalt,
        unfocusedLabelColor = Slate,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
    )

    // Tab indices are never negative, so this handler is always enabled. Back sends the screen to
    // Overview, and on Overview it leaves the screen through onBack.
    val canGoBack = selectedProfileTab >= 0
    BackHandler(enabled = canGoBack) { if (selectedProfileTab == 0) onBack() else selectedProfileTab = 0 }

    Surface(modifier = Modifier.fillMaxSize(), color = Alabaster) {

        Column(modifier = Modifier.fillMaxSize()) {
            // Profile tabs: overview / edit / family / live location
            TabRow(
                selectedTabIndex = selectedProfileTab - (if (!isEditable && selectedProfileTab > 1) 1 else 0) - (if (onOpenFamily == null && selectedProfileTab > 2) 1 else 0),
                containerColor = Color.White,
                contentColor = Obsidian
            ) {
                Tab(
                    selected = selectedProfileTab == 0,
                    onClick = { selectedProfileTab = 0 },
                    text = { Text(if (isEditable) "Overview" else "Profile", color = Obsidian) }
                )
                if (isEditable) {
                    // Only an editable profile can reach tab 1, so a read-only viewer never gets
                    // the edit form through the tabs.
                    Tab(
                        selected = selectedProfileTab == 1,
                        onClick = { selectedProfileTab = 1 },
                        text = { Text("Edit", color = Obsidian) }
                    )
                }
                if (onOpenFamily != null) {
                    // Clicking this tab calls onOpenFamily and leaves selectedProfileTab
                    // unchanged, so the tab is only marked selected if something else sets the
                    // index to 2.
                    Tab(
                        selected = selectedProfileTab == 2,
                        onClick = onOpenFamily,
                        text = { Text("Family", color = Obsidian) }
                    )
                }
                Tab(
                    selected = selectedProfileTab == 3,
                    onClick = { selectedProfileTab = 3 },
                    text = { Text("Live Location", color = Obsidian) }
                )
                // Selecting this tab triggers the early return at the top on the next composition,
                // which hands the screen over to SupportHubScreen.
                Tab(
                    selected = selectedProfileTab == 4,
                    onClick = { selectedProfileTab = 4 },
                    text = { Text("Support", color = Obsidian) }
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                // Read-only profiles always show the overview whatever tab is selected; editable
                // ones show it only on tab 0. Other tabs fall through to the branches below.
                if (!isEditable || selectedProfileTab == 0) {
                    // Overview: user id + QR (read-only profile)
                    if (username.isNotEmpty()) {
                        // The header and QR card wait for a non-empty username, which only a
                        // successful load provides. A failed load shows the fallback text once
                        // isLoading is false.
                        ProfileHeader(
                            username = username,
                            role = role,
                            profilePictureUrl = profilePictureUrl,
                            bio = bio,
                        )
                        UserProfileQrCard(userId = userId, username = username)
                    } else if (!isLoading) {
                        Text(
                            "Profile is not available right now.",
                            color = Slate,
                            fontSize = 15.sp,
                        )
                    }
                } else if (selectedProfileTab == 3 && onOpenFamily != null) {
                    // With a family callback present, Live Location on an editable profile shows a
                    // tappable hint that opens the family flow instead of the form.
                    val t = AppTheme.current
                    Text(
                        "Your display name and family settings are in the Family tab.",
                        color = t.slate,
                        fontSize = 14.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                        modifier = Modifier.fillMaxWidth().clickable { onOpenFamily() },
                    )
                } else {
                // The edit form is shown for every remaining case, which includes tab 1 on an
                // editable profile.
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Header edit with avatar
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unlike system back, which first returns to the Overview tab, this arrow
                        // calls onBack directly and leaves the screen from any tab.
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(Color.White)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "Back",
                                tint = Obsidian
                            )
                        }
                        // Only this copy of the header gets onChangePicture, so the picture can be
                        // changed from the edit form but not from the overview.
                        ProfileHeader(
                            username = username,
                            role = role,
                            profilePictureUrl = profilePictureUrl,
                            bio = bio,
                            onChangePicture = {
                                imagePickerLauncher.launch("image/*")
                            }
                        )
                        Spacer(modifier = Modifier.width(48.dp)) // spacer to counter the back arrow width and center elements accurately
                    }

                    // Success / error messages
                    if (!errorMessage.isNullOrEmpty()) {
                        // The error banner has no dismiss callback, while the success banner below
                        // clears successMessage through its own.
                        MessageBanner(
                            message = errorMessage.orEmpty(),
                            isSuccess = false
                        )
                    }

                    if (successMessage.isNotEmpty()) {
                        MessageBanner(
                            isSuccess = true,
                            message = successMessage,
                            onDismiss = { successMessage = "" }
                        )
                    }

                    // Basic fields
                    Text(
                        text = "Basic Information",
                        color = Obsidian,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(12.dp))

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The value is bound to username and updates as the user types.
                        androidx.compose.material3.OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text("Username") },
                            singleLine = true,
                            supportingText = { Text("Your username cannot be changed.") },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = textFieldColors
                        )
                        androidx.compose.material3.OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            singleLine = true,
                            supportingText = { Text("Your email cannot be changed.") },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = textFieldColors
                        )
                        androidx.compose.material3.OutlinedTextField(
                            value = bio,
                            onValueChange = { bio = it },
                            label = { Text("Bio") },
                            maxLines = 3,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = textFieldColors
                        )
                        androidx.compose.material3.OutlinedTextField(
                            value = phoneNumber,
                            onValueChange = { phoneNumber = it },
                            label = { Text("Phone Number") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = textFieldColors
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Remembered inside the edit branch, so the merge panel closes again whenever
                    // the edit form leaves composition, for example on a switch to Overview.
                    var showEmojiMergeTool by remember { mutableStateOf(false) }

                    ActionSettingRow(
                        icon = Icons.Default.Merge,
                        iconTint = Obsidian,
                        title = "Emoji Conflict Merger",
                        subtitle = "Resolve overlapping keys or merge custom emoji dictionaries automatically.",
                        onClick = { showEmojiMergeTool = !showEmojiMergeTool }
                    )

                    if (showEmojiMergeTool) {
                        EmojiConflictResolverPanel(
                            onMergeSuccess = {
                                successMessage = "Static Keys registered successfully!"
                                showEmojiMergeTool = false
                            }
                        )
                    }

                    FamSafeSettingsHeading("APPLICATION INFO", topPad = 18.dp, bottomPad = 8.dp)

                    // Reads the version code compiled into the build, shown as e.g. "Code = 12".
                    ValueSettingRow(
                        icon = Icons.Default.Info,
                        title = "Version Code",
                        value = "Code = ${com.melrelia.messagingapp.BuildConfig.VERSION_CODE}"
                    )

                    // Both this row and the Terms row only show a short Toast and open no other
                    // screen.
                    ActionSettingRow(
                        icon = Icons.Default.Lock,
                        iconTint = Obsidian,
                        title = "Privacy Policy",
                        subtitle = "Inspect how your files and database data are secured on standard GitHub or Bitbucket Servers.",
                        onClick = {
                            android.widget.Toast.makeText(context, "Privacy Policy Opened in UI", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )

                    ActionSettingRow(
                        icon = Icons.Default.Assignment,
                        iconTint = Obsidian,
                        title = "Terms and Condition",
                        subtitle = "Agreement terms for connecting devices and users chatting in this app.",
                        onClick = {
                            android.widget.Toast.makeText(context, "Terms Document Loaded", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )

                    ActionSettingRow(
                        icon = Icons.Default.ContactSupport,
                        iconTint = Obsidian,
                        title = "Support Chat",
                        subtitle = "Open the FamSafe support thread recorded on Sapphire servers.",
                        onClick = { onOpenSupport?.invoke() ?: (context as? com.melrelia.messagingapp.MainActivity)?.onOpenFullSupport() }
                    )

                    Spacer(modifier = Modifier.height(32.dp))
                }
                }
            }
        }
    }
}
