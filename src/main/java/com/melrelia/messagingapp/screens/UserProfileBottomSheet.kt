package com.melrelia.messagingapp.screens

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.api.UserProfileDto
import com.melrelia.messagingapp.components.FamSafeDestructiveButton
import com.melrelia.messagingapp.components.FamSafeHairlineRow
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val ADMIN_ROLES = setOf("admin", "superadmin", "super_admin")

private val RELATION_TYPES = listOf("family", "friend")

/** Asks the server to ban or unban the user; true once it confirmed. */
private suspend fun requestBanState(token: String, userId: String, ban: Boolean): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = Gson().toJson(mapOf("ban" to ban)).toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("${AppConfig.BASE_URL}api/users/$userId/ban")
            .put(body)
            .addHeader("Authorization", "Bearer $token")
            .build()
        AuthHttp.base.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        Log.e("Admin", "Failed to change ban state", e)
        false
    }
}

/**
 * One user's profile for the admin dashboard: who they are and how they relate to this account,
 * and, for admins, mute, ban, location-history storage, permissions and an SOS broadcast.
 * [token] is the bare token, without "Bearer ".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileBottomSheet(
    userId: String,
    token: String,
    myRole: String,
    onDismiss: () -> Unit,
    service: AuthApiService? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(service) { service ?: AuthApiService() }
    val isAdmin = myRole.lowercase() in ADMIN_ROLES

    val profile = remember(userId) { mutableStateOf<UserProfileDto?>(null) }
    val isLoading = remember(userId) { mutableStateOf(true) }
    val errorMessage = remember(userId) { mutableStateOf<String?>(null) }
    val storeLocationHistory = remember(userId) { mutableStateOf(false) }
    val isMuted = remember(userId) { mutableStateOf(false) }
    val isBanned = remember(userId) { mutableStateOf(false) }
    // The user's entry in this account's contacts, which carries the relation and permissions.
    val contact = remember(userId) { mutableStateOf<UserDto?>(null) }
    val relation = remember(userId) { mutableStateOf("") }
    val canMonitor = remember(userId) { mutableStateOf(false) }

    val showPermissions = remember { mutableStateOf(false) }
    val selectedRelation = remember { mutableStateOf("") }
    val selectedMonitor = remember { mutableStateOf(false) }
    val savingPermissions = remember { mutableStateOf(false) }
    val permissionFeedback = remember { mutableStateOf("") }

    val showSos = remember { mutableStateOf(false) }
    val sosMessage = remember { mutableStateOf("") }

    LaunchedEffect(userId, token) {
        loadUserProfile(isLoading, errorMessage, api, token, userId, profile, storeLocationHistory, isMuted, isBanned)
        val friends = runCatching { withContext(Dispatchers.IO) { fetchFriends(api, token) } }.getOrNull()
        contact.value = friends?.takeIf { it.isSuccessful }?.body()?.find { it.id == userId }
        relation.value = contact.value?.relation_type.orEmpty()
        canMonitor.value = contact.value?.can_monitor == true
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
        dragHandle = ComposableSingletonsUserProfileBottomSheetKt.dragHandle,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    profile.value?.username ?: "Profile",
                    color = obsidian,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss, content = ComposableSingletonsUserProfileBottomSheetKt.closeIcon)
            }
            if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            errorMessage.value?.let { FamSafeStatus(it, isError = true) }

            profile.value?.let { user ->
                Text(user.email, color = slate, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FamSafeTag(user.role.replace('_', ' ').uppercase())
                    val presentation = profileRelationship(contact.value)
                    if (presentation.family) FamSafeTag("Family")
                    if (presentation.guardianDirection) FamSafeTag("Guardian access")
                    if (presentation.appManagement) FamSafeTag("App management")
                    if (presentation.deviceControls) FamSafeTag("Device controls")
                }
                user.bio?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = obsidian, style = MaterialTheme.typography.bodyMedium)
                }
                if (relation.value.isNotBlank()) {
                    Text(
                        "Relation: ${relation.value}" + if (canMonitor.value) " · can monitor" else "",
                        color = slate,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                if (isAdmin) {
                    FamSafeHairlineRow("Muted", isMuted.value) {
                        // toggleMute flips the state itself once the server confirms.
                        scope.launch(Dispatchers.IO) { toggleMute(token, userId, isMuted) }
                    }
                    FamSafeHairlineRow("Banned", isBanned.value) { ban ->
                        scope.launch {
                            if (requestBanState(token, userId, ban)) updateBanState(isBanned, ban)
                            else Toast.makeText(context, "Could not change the ban", Toast.LENGTH_SHORT).show()
                        }
                    }
                    FamSafeHairlineRow("Store location history", storeLocationHistory.value) { checked ->
                        // Shown at once; saveLocationHistory sets it back if the server refuses.
                        storeLocationHistory.value = checked
                        scope.launch { saveLocationHistory(api, token, checked, userId, storeLocationHistory) }
                    }
                    FamSafeSecondaryButton(
                        text = "Edit permissions",
                        onClick = {
                            selectedRelation.value = relation.value.ifBlank { RELATION_TYPES.first() }
                            selectedMonitor.value = canMonitor.value
                            permissionFeedback.value = ""
                            showPermissions.value = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    FamSafeDestructiveButton(
                        text = "Send SOS",
                        onClick = { showSos.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    if (showPermissions.value) {
        AlertDialog(
            onDismissRequest = { if (!savingPermissions.value) showPermissions.value = false },
            title = { Text("Permissions") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RELATION_TYPES.forEach { type ->
                            FilterChip(
                                selected = selectedRelation.value == type,
                                onClick = { selectedRelation.value = type },
                                label = { Text(type.replaceFirstChar { it.uppercase() }) },
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Can monitor", color = obsidian, modifier = Modifier.weight(1f))
                        Switch(checked = selectedMonitor.value, onCheckedChange = { selectedMonitor.value = it })
                    }
                    if (permissionFeedback.value.isNotBlank()) {
                        Text(permissionFeedback.value, color = Color(0xFFB84240), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !savingPermissions.value,
                    onClick = {
                        savingPermissions.value = true
                        scope.launch {
                            savePermissions(
                                api, token, userId, selectedRelation.value, selectedMonitor.value,
                                relation, canMonitor, contact, savingPermissions, permissionFeedback,
                                onPermissionsSaved = { _, _ -> Toast.makeText(context, "Permissions saved", Toast.LENGTH_SHORT).show() },
                                onDismiss = { showPermissions.value = false },
                            )
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(enabled = !savingPermissions.value, onClick = { showPermissions.value = false }) { Text("Cancel") }
            },
        )
    }

    if (showSos.value) {
        AlertDialog(
            onDismissRequest = { showSos.value = false },
            title = ComposableSingletonsUserProfileBottomSheetKt.sendSosDialogTitle,
            text = {
                OutlinedTextField(
                    value = sosMessage.value,
                    onValueChange = { sosMessage.value = it },
                    label = ComposableSingletonsUserProfileBottomSheetKt.alertMessageFieldLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = sosMessage.value.isNotBlank(),
                    onClick = {
                        scope.launch(block = GlobalAlertSender(api, token, sosMessage))
                        showSos.value = false
                    },
                ) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { showSos.value = false }) { Text("Cancel") } },
        )
    }
}
