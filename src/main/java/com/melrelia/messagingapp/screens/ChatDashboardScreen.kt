/*
 * Shows a signed-in user's dashboard: incoming friend requests, their active chats, and a user
 * search that replaces the list while a query is typed. An access token is read from the Supabase
 * session and cut to the text before its first colon. That token drives one effect that reloads
 * requests, chats and friends, and a second, debounced effect that fetches search results. Chats
 * are joined with the friends map to get each partner's display name and colour. Tapping a search
 * result or chat writes the chosen user id into the caller's shared state before navigating to
 * that user's profile sheet; tapping a request name writes the id without navigating.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.ChatRoomDto
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.api.UserSearchDto
import com.melrelia.messagingapp.ui.theme.Emerald
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.OceanGradient
import com.melrelia.messagingapp.ui.theme.VisionColors
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the whole screen from caller-owned inputs; selectedChatUserId is a MutableState the
 * caller holds, so writes made here are seen by any other composable that reads it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDashboardScreen(
    currentUserId: String,
    onLogout: () -> Unit,
    navController: NavController,
    supabaseClient: SupabaseClient,
    apiService: AuthApiService,
    selectedChatUserId: MutableState<String>
) {
    // The token is read once when first composed; remember keeps the value across recompositions,
    // so later session changes only arrive through the collector below.
    var cleanToken by remember {
        // accessToken may be null when no session exists, which makes the whole chain below fall
        // back to an empty string.
        val currentToken = supabaseClient.auth.currentSessionOrNull()?.accessToken
        // Keeps the text before the first colon, trimmed: "abc:def " becomes "abc", and a token
        // with no colon is kept whole apart from trimming.
        mutableStateOf(currentToken?.toString()?.split(":")?.firstOrNull()?.trim() ?: "")
    }

    // Keyed on Unit, so the collector starts once and lives as long as this composable stays in
    // the composition.
    LaunchedEffect(Unit) {
        // snapshotFlow emits the current token first, then again only when snapshot state read
        // inside the block changes.
        snapshotFlow { supabaseClient.auth.currentSessionOrNull()?.accessToken }.collect { newToken ->
            if (newToken != null) {
                // A null token is ignored, so cleanToken keeps its last value rather than going
                // empty when the session disappears.
                cleanToken = newToken.toString().split(":").firstOrNull()?.trim() ?: ""
            }
        }
    }

    // Reads the session at call time with the same colon-and-trim rule as cleanToken, so the
    // search effect sees the latest token even before cleanToken has been updated.
    suspend fun getToken(): String {
        return supabaseClient.auth.currentSessionOrNull()?.accessToken?.toString()?.split(":")?.firstOrNull()?.trim() ?: ""
    }

    // Scope tied to this composable, used by the Accept button; its coroutines are cancelled when
    // the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // Switches the top bar between title and search field, and is also a key of both effects.
    var isSearching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Holds the last fetched search matches, shown only while searching with a non-empty query.
    var searchResults by remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }

    // Snapshot-aware lists and map, so clearing or adding entries triggers recomposition of the
    // list UI.
    var friendRequests = remember { mutableStateListOf<FriendRequestDto>() }
    var activeChats = remember { mutableStateListOf<ChatRoomDto>() }

    // Friend id to user, filled only from getFriends; chat partners who are not in it get fallback
    // name and colour in contacts.
    var userMap = remember { mutableStateMapOf<String, UserSearchDto>() }
    // Starts true and is only ever set to false, so the spinner shows only until the first load
    // attempt ends.
    var isLoading by remember { mutableStateOf(true) }

    // Re-runs whenever the token changes or search mode is toggled; a new key cancels the run
    // still in progress.
    LaunchedEffect(cleanToken, isSearching) {
        // With no token nothing is fetched and loading ends at once, so the empty-state message is
        // shown.
        if (cleanToken.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // The three calls run in order; if one throws, later ones are skipped, and each
                // list is cleared only after its own call returns, so a failed list keeps its old
                // contents.
                try {
                    // The header is "Bearer " followed by the trimmed token.
                    val reqResponse = apiService.getFriendRequests("Bearer $cleanToken")
                    friendRequests.clear()
                    // A null body adds nothing, so the list ends up empty.
                    friendRequests.addAll(reqResponse.body().orEmpty())

                    val chatResponse = apiService.getActiveChats("Bearer $cleanToken")
                    activeChats.clear()
                    // getActiveChats returns the list directly, unlike the other two calls, whose
                    // body is read from a response.
                    activeChats.addAll(chatResponse)

                    val peopleResponse = apiService.getFriends("Bearer $cleanToken")
                    userMap.clear()
                    // Each entry is keyed by friend id and built from id and username alone; a
                    // duplicate id keeps the later entry.
                    peopleResponse.body().orEmpty().forEach { userMap[it.id] = UserSearchDto(it.id, it.username) }

                } catch (e: Exception) {
                    Log.e("API_ERROR", "Getter failed: ${e.localizedMessage}")
                } finally {
                    // Runs on success or failure, so the spinner never stays up after a load
                    // attempt.
                    isLoading = false
                }
            }
        } else {
            isLoading = false
        }
    }

    // Each keystroke or search-mode toggle cancels the previous run; that cancellation during the
    // delay below makes it a debounce.
    LaunchedEffect(searchQuery, isSearching) {
        // Outside search mode nothing is fetched and searchResults is left unchanged.
        if (isSearching) {
            val token = getToken()
            // Needs both a non-empty query and a token; otherwise the results are cleared below.
            if (searchQuery.isNotEmpty() && token.isNotEmpty()) {
                // Typing "ab" quickly starts a run for "a" that is cancelled inside this 300 ms
                // wait, so only "ab" reaches the server.
                kotlinx.coroutines.delay(300) // Debounce
                withContext(Dispatchers.IO) {
                    try {
                        // Results are rebuilt from id and username only; a null body gives an
                        // empty list.
                        searchResults = apiService.searchUsers("Bearer $token", searchQuery).body().orEmpty().map { UserSearchDto(it.id, it.username) }
                    } catch (e: Exception) {
                        // On failure the previous results stay on screen.
                        Log.e("API_ERROR", "Search failed: ${e.localizedMessage}")
                    }
                }
            } else {
                // An empty query or missing token empties the result list.
                searchResults = emptyList()
            }
        }
    }

    // Recomputed on every recomposition; each item is (other user id, (name, colour), chat).
    val contacts = activeChats.map { chat ->
        val otherId = if (chat.user1_id == currentUserId) chat.user2_id else chat.user1_id
        val otherUser = userMap[otherId]
        // A partner missing from userMap shows as "Vision User" with the fixed hex colour string.
        Triple(otherId, Pair(otherUser?.username ?: "Vision User", otherUser?.avatar_color ?: "#10B981"), chat)
    }

    // An empty query keeps every contact; otherwise the name must contain the query ignoring case,
    // so "an" matches "Dana".
    val filteredContacts = if (searchQuery.isEmpty()) contacts else contacts.filter {
        it.second.first.contains(searchQuery, ignoreCase = true)
    }

    // The Scaffold and top bar are transparent so the gradient Box behind the content shows
    // through.
    Scaffold(
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        topBar = {
            TopAppBar(
                title = {
                    if (isSearching) {
                        // Replaces the title while searching; each edit updates searchQuery, which
                        // restarts the search effect.
                        TextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            placeholder = { Text("Search users...", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f)) },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                                unfocusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                                focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                                unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                                focusedTextColor = androidx.compose.ui.graphics.Color.White,
                                unfocusedTextColor = androidx.compose.ui.graphics.Color.White
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        // Static title and subtitle, shown when search mode is off.
                        Column {
                            Text(
                                text = "Friends",
                                color = androidx.compose.ui.graphics.Color.White,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 24.sp
                            )
                            Text(
                                text = "Your best vision circle",
                                color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.64f),
                                fontSize = 12.sp
                            )
                        }
                    }
                },
                actions = {
                    IconButton(onClick = {
                        isSearching = !isSearching
                        if (!isSearching) searchQuery = ""
                    }) {
                        // Shows Close while searching and Search otherwise; turning search off
                        // also clears the query, and the toggle itself re-runs both effects
                        // because isSearching is one of their keys.
                        Icon(
                            imageVector = if (isSearching) Icons.Default.Close else Icons.Default.Search,
                            contentDescription = "Search",
                            tint = androidx.compose.ui.graphics.Color.White
                        )
                    }
                    if (!isSearching) {
                        // Hidden while searching; logging out is handled entirely by the caller's
                        // callback.
                        IconButton(onClick = onLogout) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                                contentDescription = "Logout",
                                tint = androidx.compose.ui.graphics.Color.White
                            )
                        }
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent
                )
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(OceanGradient)
        ) {
            // Applies the Scaffold's inner padding so the content sits below the top bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {


                // Search results replace the dashboard only once something is typed; an open but
                // empty search field still shows requests and chats.
                if (isSearching && searchQuery.isNotEmpty()) {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Each result row is clickable as a whole.
                        items(searchResults) { result ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(VisionColors.SurfaceGlass)
                                    .border(
                                        1.dp,
                                        VisionColors.GlassBorder,
                                        RoundedCornerShape(16.dp)
                                    )
                                    .clickable {
                                        // The id is written before navigating, so the shared state
                                        // holds the selection by the time the profile sheet opens.
                                        selectedChatUserId.value = result.id
                                        // The route embeds the raw user id after "profile_sheet/".
                                        navController.navigate("profile_sheet/${result.id}")
                                    }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label is the first character of the username in upper case;
                                // an empty username gives an empty label.
                                AvatarBubble(
                                    label = result.username.take(1).uppercase(),
                                    hex = result.avatar_color
                                )
                                // Fixed gap between avatar and text.
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) lets the text take the space left between avatar and
                                // arrow.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        result.username,
                                        color = VisionColors.TextPrimary,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        "View Profile",
                                        color = VisionColors.TextSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                                // Decorative arrow; a null contentDescription keeps it out of
                                // accessibility output.
                                Icon(
                                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = VisionColors.TextTertiary
                                )
                            }
                        }
                    }
                } else {
                    // Checked only when the search list is not shown, so a first load in progress
                    // shows the spinner in the dashboard area.
                    if (isLoading) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // Centred by the surrounding Box, which fills the remaining height.
                            CircularProgressIndicator(color = VisionColors.EmeraldGlow)
                        }
                    } else {
                        // Holds the requests section and the chat list in one scrollable column.
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.03f))
                        ) {

                            // The header, request rows and divider appear only when at least one
                            // request exists.
                            if (friendRequests.isNotEmpty()) {
                                item {
                                    Text(
                                        text = "FRIEND REQUESTS",
                                        color = VisionColors.TextTertiary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(
                                            start = 4.dp,
                                            top = 8.dp,
                                            bottom = 8.dp
                                        )
                                    )
                                }
                                // One row per pending request, in the order the server returned
                                // them.
                                items(friendRequests) { req ->
                                    Surface(
                                        color = androidx.compose.ui.graphics.Color.Transparent,
                                        modifier = Modifier.padding(bottom = 8.dp)
                                    ) {
                                        // Name on the left, then Decline and Accept buttons.
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(14.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // weight(1f) pushes the buttons to the end of the row.
                                            Text(
                                                text = req.username,
                                                color = Obsidian,
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .clickable {
                                                        // Only records the sender as selected; unlike chat
                                                        // rows, no navigation happens.
                                                        selectedChatUserId.value = req.sender_id
                                                    }
                                            )
                                            TextButton(
                                                onClick = {
                                                    // Declining only hides the request; nothing is
                                                    // accepted. Removes the first element equal to req.
                                                    friendRequests.remove(req)
                                                },
                                                modifier = Modifier.padding(end = 8.dp)
                                            ) { Text("Decline", color = VisionColors.Error) }
                                            // The request is removed only if the call returns
                                            // without throwing; on an exception it stays so the
                                            // user can try again.
                                            Button(
                                                onClick = {
                                                    coroutineScope.launch {
                                                        // A failure is logged and nothing else changes on
                                                        // screen.
                                                        try {
                                                            // The network call runs on the IO dispatcher; the
                                                            // list update after it happens back in the launching
                                                            // scope.
                                                            withContext(Dispatchers.IO) {
                                                                // Uses cleanToken as it is at click time; chats and
                                                                // friends are not reloaded here and change only when
                                                                // the load effect runs again.
                                                                apiService.acceptFriendRequest(
                                                                    "Bearer $cleanToken",
                                                                    mapOf("senderId" to req.sender_id)
                                                                )
                                                            }
                                                            // Removes the first request equal to req.
                                                            friendRequests.remove(req)
                                                        } catch (e: Exception) {
                                                            // Only localizedMessage is logged, not the stack
                                                            // trace.
                                                            Log.e("API_ERROR", "Accept failed: ${e.localizedMessage}")
                                                        }
                                                    }
                                                },
                                                colors = ButtonDefaults.buttonColors(containerColor = Emerald)
                                            ) { Text("Accept", color = VisionColors.Obsidian) }
                                        }
                                    }
                                }
                                // Separates requests from the chat list below.
                                item {
                                    // Side and bottom padding keep the line off the screen edges
                                    // and away from the first chat.
                                    HorizontalDivider(
                                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.12f),
                                        modifier = Modifier.padding(
                                            start = 16.dp,
                                            end = 16.dp,
                                            bottom = 12.dp
                                        )
                                    )
                                }
                            }

                            // With no chats at all, or none matching the filter, a single
                            // placeholder item is shown.
                            if (filteredContacts.isEmpty()) {
                                // The empty state is a single list item rather than a separate
                                // layout.
                                item {
                                    // fillParentMaxSize makes the placeholder fill the visible
                                    // list area so its text is centred.
                                    Column(
                                        modifier = Modifier
                                            .fillParentMaxSize()
                                            .padding(32.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Center
                                    ) {
                                        // The only content shown when no contacts are listed.
                                        Text(
                                            text = "No Conversations Yet",
                                            color = VisionColors.TextPrimary,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                }
                            } else {
                                // One row per contact, in the order the server returned the chats.
                                items(filteredContacts) { item ->
                                    val (otherId, details, chat) = item
                                    // Name and colour come from the Pair, already resolved with
                                    // fallbacks.
                                    val (name, color) = details

                                    // Same card style as the search rows; the whole row is
                                    // clickable.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 16.dp, vertical = 8.dp)
                                            .clip(RoundedCornerShape(16.dp))
                                            .background(VisionColors.SurfaceGlass)
                                            .border(1.dp, VisionColors.GlassBorder, RoundedCornerShape(16.dp))
                                            .clickable {
                                                // Selection is written before navigating, matching
                                                // the search-result rows.
                                                selectedChatUserId.value = otherId
                                                // Opens the profile sheet of the other participant,
                                                // not the chat itself.
                                                navController.navigate("profile_sheet/$otherId")
                                            }
                                            .padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // First letter of the resolved name, so unknown partners
                                        // show "V".
                                        AvatarBubble(
                                            label = name.take(1).uppercase(),
                                            hex = color
                                        )
                                        // Same spacing as in the search rows.
                                        Spacer(modifier = Modifier.width(12.dp))
                                        // weight(1f) keeps the arrow at the end of the row
                                        // whatever the text length.
                                        Column(modifier = Modifier.weight(1f)) {
                                            // The resolved name from the contacts mapping.
                                            Text(name, color = VisionColors.TextPrimary, fontWeight = FontWeight.Bold)
                                            // A null last_message shows a prompt; maxLines = 1
                                            // keeps long messages to one line.
                                            Text(
                                                chat.last_message ?: "Tap to start conversation",
                                                color = VisionColors.TextSecondary,
                                                fontSize = 12.sp,
                                                maxLines = 1,
                                                modifier = Modifier.padding(top = 2.dp)
                                            )
                                        }
                                        // Decorative arrow hidden from accessibility, as in the
                                        // search rows.
                                        Icon(
                                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                            contentDescription = null,
                                            tint = VisionColors.TextTertiary
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
