/*
 * Admin screen that loads the user list from the admin API and shows it across three tabs: a
 * member list with profile access, a system notice composer with two send actions, and a global
 * alert composer. Every network call goes through one AuthApiService, either the injected one or a
 * Retrofit client built here, and each call sends the cleaned token with "Bearer " added back in
 * front. Compose state drives the whole screen: the selected tab decides which block the
 * LazyColumn emits, the load flags feed the progress bar and the error status, and a non-null
 * selectedProfileUserId opens UserProfileBottomSheet. Retrying bumps refreshNonce, which restarts
 * the loading effect.
 */
package com.melrelia.messagingapp.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AdminAlertRequest
import com.melrelia.messagingapp.api.AdminUserDto
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SystemNoticeRequest
import com.melrelia.messagingapp.components.FamSafeLightSystemBars
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * token may arrive with or without a "Bearer " prefix. userRole only feeds the header tag and the
 * role passed to the profile sheet. service, when given, replaces the Retrofit client built below
 * and is also handed on to the sheet.
 */
@Composable
fun AdminDashboardScreen(
    token: String,
    onNavigateBack: () -> Unit,
    userRole: String? = null,
    service: AuthApiService? = null
) {
    FamSafeLightSystemBars()
    // Captured once and reused inside the coroutines for toasts and for the localized error
    // string.
    val context = LocalContext.current
    // All loads and sends launch in this scope, so a request outlives recomposition but is
    // cancelled once the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Only the tab choice uses rememberSaveable, so it survives configuration changes. The other
    // flags and the form text reset when the screen is recreated.
    var selectedTab by rememberSaveable { mutableStateOf("Users") }
    // Starts true so the progress bar already shows on the first frame, before the effect has
    // begun loading.
    var isLoading by remember { mutableStateOf(true) }
    // Set only after a successful load. The Users header shows the member count only while this is
    // true, so rows kept from an earlier load are shown without a count after a failed retry.
    var usersLoaded by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Incremented by the retry action. It is a key of the loading effect, so each change reruns
    // the load.
    var refreshNonce by remember { mutableIntStateOf(0) }
    // Non-null means the profile sheet is open for that user id. Dismissing the sheet sets it back
    // to null.
    var selectedProfileUserId by remember { mutableStateOf<String?>(null) }

    // Usuarios
    val familyMembers = remember { mutableStateListOf<AdminUserDto>() }

    // Alertas globales
    var titleAlert by remember { mutableStateOf("") }
    var messageAlert by remember { mutableStateOf("") }
    // Disables the alert button while a send is in flight, so repeated taps cannot start a second
    // request.
    var isSendingAlert by remember { mutableStateOf(false) }

    // Banners del sistema
    var systemNoticeText by remember { mutableStateOf("") }
    // Shared by both notice buttons, so a send from either one disables both and switches the
    // second button's label to "Publishing...".
    var isSendingBanner by remember { mutableStateOf(false) }

    // Strips a leading "Bearer " in any letter case so the prefix is not doubled when the calls
    // add it back. For example, "bearer abc " becomes "abc", and "abc" stays "abc". This is
    // recomputed on every recomposition.
    val cleanToken = if (token.startsWith("Bearer ", ignoreCase = true)) {
        // Seven is the length of "Bearer " including its trailing space.
        token.substring(7).trim()
    } else {
        token.trim()
    }

    // Keyed on service, so the Retrofit client is built once and rebuilt only if a different
    // service value is passed. An injected service skips the building entirely.
    val api = remember(service) {
        service ?: Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
    }

    // Cargador de la tabla de usuarios; se repite al reintentar
    LaunchedEffect(token, refreshNonce) {
        // The effect starts the load in the remembered screen scope. The load resets the flags,
        // fetches the list and replaces the list contents only on success.
        coroutineScope.launch {
            isLoading = true
            loadError = null
            // Cleared up front so the header drops the count while a load is in progress.
            usersLoaded = false
            try {
                val adminUsers = api.getAdminUsers("Bearer $cleanToken")
                // clear followed by addAll replaces the contents in place, so the LazyColumn keeps
                // observing the same state list. On failure this step is skipped and the previous
                // rows stay visible.
                familyMembers.clear()
                familyMembers.addAll(adminUsers)
                usersLoaded = true
            } catch (_: Exception) {
                // Any exception, whether network or parsing, becomes one localized generic
                // message, and the cause is not kept.
                loadError = AppStrings.get(context, AppStrings.Key.ERROR_GENERIC)
            } finally {
                // Runs on success and failure alike, so the progress bar hides once the call ends.
                isLoading = false
            }
        }
    }

    if (selectedProfileUserId != null) {
        // Emitted outside the main Column whenever an id is selected. The !! below is needed
        // because a delegated var cannot be smart cast after the null check. The sheet receives
        // the stripped token and an empty role when userRole is null.
        UserProfileBottomSheet(
            userId = selectedProfileUserId!!,
            token = cleanToken,
            myRole = userRole ?: "",
            onDismiss = { selectedProfileUserId = null },
            service = service
        )
    }

    // The inset paddings follow the fixed 16.dp padding, so the status bar, navigation bar and
    // keyboard all push the content inward, and the open keyboard lifts the forms.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(alabaster)
            .padding(16.dp)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // HEADER
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only calls the callback, and no state here is saved or cleared first.
            TextButton(onClick = onNavigateBack) {
                Text(AppStrings.get(LocalContext.current, AppStrings.Key.BACK), color = cobalt)
            }
            Spacer(Modifier.width(8.dp))
            Text("Administration", color = obsidian, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        if (userRole != null) {
            // Underscores become spaces and letters become upper case, so "super_admin" shows as
            // "SUPER ADMIN". No tag appears when no role was passed.
            FamSafeTag(userRole.replace('_', ' ').uppercase(), cobalt)
        }

        // PESTAÑAS INTERNAS
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                val tabs = listOf("Users", "Notices", "Alerts")
                items(tabs) { tab ->
                    FilterChip(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        label = {
                            val labelContext = LocalContext.current
                            val labelText = when (tab) {
                                "Users" -> AppStrings.get(labelContext, AppStrings.Key.ADMIN_TAB_USERS)
                                "Notices" -> AppStrings.get(labelContext, AppStrings.Key.ADMIN_TAB_NOTICES)
                                else -> AppStrings.get(labelContext, AppStrings.Key.ADMIN_TAB_ALERTS)
                            }
                            Text(labelText)
                        }
                    )
                }
            }
        )

        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Shown only after a failed load. Its retry bumps refreshNonce, which restarts the loading
        // effect with fresh flags.
        loadError?.let {
            FamSafeStatus(
                message = it,
                isError = true,
                onRetry = { refreshNonce += 1 }
            )
        }

        // weight(1f) gives the list all the height left in the Column after the header, tabs and
        // status rows. Exactly one of the three tab blocks below emits items. The block is chosen
        // by comparing selectedTab with literal names, which must match the strings in the tabs
        // list above.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // --- PESTAÑA 3: GESTIÓN DE ALARMAS Y ALERTAS GLOBALES ---
            if (selectedTab == "Alerts") {
                // The whole alert form is a single list item, so it scrolls together with the
                // column.
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, designLine)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("🚨 Broadcast Global Alert", color = Color(0xFFB84240), fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
                            Text("Triggers an insistent high-priority alarm notification across all family devices.", color = slate, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))

                            OutlinedTextField(
                                value = titleAlert,
                                onValueChange = { titleAlert = it },
                                label = { Text("Alert Title (e.g. Critical Message)") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = obsidian,
                                    unfocusedTextColor = obsidian,
                                    focusedBorderColor = Color(0xFFB84240),
                                    unfocusedBorderColor = designLine
                                )
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            OutlinedTextField(
                                value = messageAlert,
                                onValueChange = { messageAlert = it },
                                label = { Text("Critical Alert Message...") },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = obsidian,
                                    unfocusedTextColor = obsidian,
                                    focusedBorderColor = Color(0xFFB84240),
                                    unfocusedBorderColor = designLine
                                )
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            // Tapping with a blank title or a blank message does nothing and gives
                            // no feedback.
                            Button(
                                onClick = {
                                    if (titleAlert.isNotBlank() && messageAlert.isNotBlank()) {
                                        // Set before launching so the button disables at once,
                                        // before the request starts.
                                        isSendingAlert = true
                                        coroutineScope.launch {
                                            try {
                                                val res = api.sendAdminAlert(
                                                    "Bearer $cleanToken",
                                                    AdminAlertRequest(title = titleAlert, message = messageAlert)
                                                )
                                                // A non-success status gets its own toast, separate
                                                // from the exception path. The fields are cleared
                                                // only on success, so after either kind of failure
                                                // the text stays for another try.
                                                if (res.isSuccessful) {
                                                    Toast.makeText(context, "Broadcast alert dispatched successfully!", Toast.LENGTH_LONG).show()
                                                    titleAlert = ""
                                                    messageAlert = ""
                                                } else {
                                                    Toast.makeText(context, "Broadcast dispatch error.", Toast.LENGTH_SHORT).show()
                                                }
                                            } catch (_: Exception) {
                                                Toast.makeText(context, "Conectivity issue sending notification.", Toast.LENGTH_SHORT).show()
                                            } finally {
                                                // Re-enables the button whatever the outcome.
                                                isSendingAlert = false
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                enabled = !isSendingAlert,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB84240))
                            ) {
                                Text(
                                    if (isSendingAlert) "Broadcasting..." else "SOUND EMERGENCY ALARM",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // --- PESTAÑA 2: CONTROL DE AVISOS Y PANCARTAS ---
            if (selectedTab == "Notices") {
                // Notice composer. Both buttons send the same text, each through a different API
                // call.
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, designLine)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("📢 System Notice Banner", color = Color(0xFF99672C), fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
                            Text("Pins a persistent yellow announcement banner in Chats for all users.", color = slate, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))

                            OutlinedTextField(
                                value = systemNoticeText,
                                onValueChange = { systemNoticeText = it },
                                label = { Text("Institutional announcement text") },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = obsidian,
                                    unfocusedTextColor = obsidian,
                                    focusedBorderColor = Color(0xFF99672C),
                                    unfocusedBorderColor = designLine
                                )
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // Sends through sendSystemNotice without inspecting the result.
                                // Its toast shows whenever the call returns without throwing,
                                // exceptions end with no message, and the text is sent as typed,
                                // blank included.
                                Button(
                                    onClick = {
                                        isSendingBanner = true
                                        coroutineScope.launch {
                                            try {
                                                api.sendSystemNotice(
                                                    "Bearer $cleanToken",
                                                    SystemNoticeRequest(message = systemNoticeText)
                                                )
                                                Toast.makeText(context, "Critical red banner dispatched!", Toast.LENGTH_SHORT).show()
                                            } catch (_: Exception) {} finally { isSendingBanner = false }
                                        }
                                    },
                                    modifier = Modifier.weight(1f).height(46.dp),
                                    enabled = !isSendingBanner,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = obsidian),
                                    content = {
                                        Text("Red Alert Style")
                                    }
                                )
                                Button(
                                    onClick = {
                                        isSendingBanner = true
                                        coroutineScope.launch {
                                            try {
                                                // Sends through broadcastSystemBanner. Only a
                                                // successful response shows a toast, while a failed
                                                // status or an exception ends silently. Neither
                                                // notice button ever clears the text field.
                                                val res = api.broadcastSystemBanner(
                                                    "Bearer $cleanToken",
                                                    SystemNoticeRequest(message = systemNoticeText)
                                                )
                                                if (res.isSuccessful) {
                                                    Toast.makeText(context, "Global Firebase Notification sent", Toast.LENGTH_LONG).show()
                                                }
                                            } catch (_: Exception) {} finally { isSendingBanner = false }
                                        }
                                    },
                                    modifier = Modifier.weight(1f).height(46.dp),
                                    enabled = !isSendingBanner,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF99672C))
                                ) {
                                    Text(
                                        if (isSendingBanner) "Publishing..." else "Publish Banner",
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // --- PESTAÑA 1: LISTA DE MIEMBROS ---
            if (selectedTab == "Users") {
                // This header item comes before the member rows, and its count is the current list
                // size once a load has succeeded.
                item {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (usersLoaded) "User management (${familyMembers.size})" else "User management",
                        color = obsidian,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                // One card per member, in the order the API returned. The list is a snapshot state
                // list, so the rows update when the loader replaces its contents.
                items(familyMembers) { member ->
                    val itemContext = LocalContext.current
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, designLine)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // A blank username falls back to the literal "Usuario", which is also
                            // the value BoxAvatar receives.
                            val displayName = member.username.takeIf { it.isNotBlank() } ?: "Usuario"
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                BoxAvatar(displayName)
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(displayName, color = obsidian, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                    Text(member.email, color = slate, fontSize = 12.sp)
                                }
                                // Role matching is exact and case-sensitive. Only "superadmin" and
                                // "admin" get a tag, and any other value shows none, unlike the
                                // header, which reformats the viewer's role before showing it.
                                if (member.role == "superadmin") {
                                    FamSafeTag(AppStrings.get(itemContext, AppStrings.Key.ADMIN_ROLE_SUPERADMIN), Color(0xFF7B1FA2))
                                } else if (member.role == "admin") {
                                    FamSafeTag(AppStrings.get(itemContext, AppStrings.Key.ADMIN_ROLE_ADMIN), Color(0xFFD84315))
                                }
                            }

                            Spacer(modifier = Modifier.height(10.dp))

                            // Acceso al perfil del miembro
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Viewing profile", color = slate, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                // Opening a profile only stores the member id. The sheet at the
                                // top of the screen reacts to that state and opens.
                                TextButton(
                                    onClick = { selectedProfileUserId = member.id }
                                ) {
                                    Text(AppStrings.get(itemContext, AppStrings.Key.VIEW_PROFILE), color = cobalt, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
