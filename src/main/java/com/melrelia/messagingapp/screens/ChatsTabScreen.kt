/*
 * The top-level Chats tab keeps its list, selection, search and dialog state in remembered Compose
 * state. That state is filled from the API through refresh helpers and kept current by socket
 * listeners that update unread counts, typing flags, the notice banner and a chat update trigger.
 * Selection decides what is drawn: group details, shared media, or an open conversation each
 * replace the whole tab and return early. Otherwise the searchable conversation list is drawn,
 * followed by the story, new-group and remove-contact dialogs. Opening a chat by id goes through
 * selectedChatUserId, which an effect resolves to a user and then clears.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.api.StoryDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.components.previewText
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.repository.toMessage
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.viewmodels.ControlsViewModel
import io.socket.emitter.Emitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A contact counts as family if they are paired or adult family, or if relation_type is "family"
 * in any letter case. The same test drives both the family/friends filters and the row's pill.
 */
private fun UserDto.isFamily(): Boolean =
    paired_family || adult_family || relation_type.equals("family", true)

/**
 * The Chats tab: search, friend requests, stories, groups and friends, each opening its
 * conversation in place. Reads the signed-in session itself. [openChatId] / [openGroupId] (a
 * notification tap) open that conversation; [onChatOpened] then clears the request.
 */
@Composable
fun ChatsTabScreen(
    controlsViewModel: ControlsViewModel?,
    modifier: Modifier = Modifier,
    openChatId: String? = null,
    openGroupId: String? = null,
    onChatOpened: () -> Unit = {},
) {
    val context = LocalContext.current
    // Without a stored session the tab draws nothing. It returns before any effect, socket
    // listener or dialog is set up.
    val session = remember { SessionManager.getSession(context) } ?: return
    val currentUserId = session.userId
    // The stored token may or may not carry a "Bearer " prefix. Stripping it gives a bare token
    // that call sites prefix again; for example, "Bearer abc " becomes "abc".
    val cleanToken = session.token.removePrefix("Bearer ").trim()
    val apiService = remember { AuthApiService() }
    // A separate Retrofit instance for the invitation endpoints, built once on the shared AuthHttp
    // client with the Gson converter. Only the remove-contact dialog uses it.
    val invitationApi = remember {
        Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InvitationApi::class.java)
    }
    val scope = rememberCoroutineScope()
    // Keyed on the user id, so a different signed-in user gets the repository for that id.
    val chatRepository = remember(currentUserId) { ChatRepository.get(context, currentUserId) }

    val groupList = remember { mutableStateListOf<GroupDto>() }
    val friendList = remember { mutableStateListOf<UserDto>() }
    val friendRequests = remember { mutableStateListOf<FriendRequestDto>() }
    val stories = remember { mutableStateListOf<StoryDto>() }
    val prefs = remember { context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE) }
    val currentUsername = remember { mutableStateOf("") }
    val currentEmail = remember { mutableStateOf("") }
    // Starts from this user's cached picture URL, or from an empty string when none is saved.
    val currentUserProfilePic = remember { mutableStateOf(prefs.getString("profile_pic_$currentUserId", "") ?: "") }
    val pendingStoryCaption = remember { mutableStateOf("") }
    val isUploadingStory = remember { mutableStateOf(false) }
    val pickedStoryUri = remember { mutableStateOf<Uri?>(null) }
    val storyPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pickedStoryUri.value = uri
    }
    // Socket listeners set this to the current time on each incoming direct or group message, so
    // its value changes every time. It is also handed to refreshChatDashboard.
    val chatUpdateTrigger = remember { mutableLongStateOf(0L) }
    val activeSystemNotice = remember { mutableStateOf<String?>(null) }
    val unreadCounts = remember { mutableStateMapOf<String, Int>() }
    val typing = remember { mutableStateMapOf<String, Boolean>() }
    // Seeded from the socket's state at first composition; the connect and disconnect listeners
    // keep it in step afterwards.
    val isSocketConnected = remember { mutableStateOf(SocketManager.socket?.connected() == true) }

    val selectedUser = remember { mutableStateOf<UserDto?>(null) }
    val selectedGroup = remember { mutableStateOf<GroupDto?>(null) }
    // A pending request to open a direct chat by id. The effect below resolves it into
    // selectedUser and then resets it to null.
    val selectedChatUserId = remember { mutableStateOf<String?>(null) }
    val pendingSentRequests = remember { mutableStateListOf<String>() }
    var showGroupDetails by remember { mutableStateOf(false) }
    var showSharedMedia by remember { mutableStateOf(false) }

    // The query and the filter survive configuration changes through rememberSaveable. The results
    // do not; the search effect fetches them again.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val searchResults = remember { mutableStateListOf<UserDto>() }
    val isSearching = remember { mutableStateOf(false) }
    val searchAttempted = remember { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf("all") }

    var creatingGroup by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }
    val newGroupMembers = remember { mutableStateListOf<String>() }
    val contactToRemove = remember { mutableStateOf<UserDto?>(null) }
    val removeContactError = remember { mutableStateOf<String?>(null) }

    // A local helper so the first load passes the same set of state holders to
    // refreshChatDashboard as any later call.
    suspend fun refresh() {
        refreshChatDashboard(
            groupList, friendList, context, currentUserId, friendRequests, stories, apiService,
            cleanToken, scope, chatRepository, chatUpdateTrigger, activeSystemNotice,
        )
    }

    // Connects the socket with the stored token as-is, before the first dashboard load. This
    // effect runs again only if the user id changes.
    LaunchedEffect(currentUserId) {
        SocketManager.connect(session.token, currentUserId, context)
        refresh()
    }

    LaunchedEffect(currentUserId) {
        loadCurrentUserProfile(prefs, currentUserId, apiService, cleanToken, currentUsername, currentEmail, currentUserProfilePic)
    }

    // A notification tap: a direct chat resolves like a search result, a group once it is listed.
    LaunchedEffect(openChatId, openGroupId) {
        // With nothing to open, the effect returns without calling onChatOpened.
        if (openChatId == null && openGroupId == null) return@LaunchedEffect
        // Any details or shared-media view is closed first, so the target conversation is what
        // gets drawn.
        showGroupDetails = false
        showSharedMedia = false
        // A direct chat goes through selectedChatUserId, so it follows the same resolution path as
        // search results and accepted requests.
        openChatId?.let { selectedChatUserId.value = it }
        openGroupId?.let { id ->
            var group = groupList.firstOrNull { it.id == id }
            // A group not yet in the list triggers one group refresh. If it is still not found,
            // nothing opens.
            if (group == null) {
                refreshGroups(groupList, apiService, cleanToken)
                group = groupList.firstOrNull { it.id == id }
            }
            if (group != null) {
                // Opening a group clears its unread badge and closes any open direct chat.
                unreadCounts[id] = 0
                selectedUser.value = null
                selectedGroup.value = group
            }
        }
        // This is called even when the group could not be found, so the caller's open request is
        // always consumed.
        onChatOpened()
    }

    // A chat opened by id (search result, accepted request) resolves to its user once known.
    LaunchedEffect(selectedChatUserId.value) {
        val id = selectedChatUserId.value ?: return@LaunchedEffect
        // Friends are checked before search results. After the single friends refresh, only
        // friendList is checked again.
        var user = friendList.firstOrNull { it.id == id } ?: searchResults.firstOrNull { it.id == id }
        if (user == null) {
            refreshFriends(friendList, context, currentUserId, friendRequests, apiService, cleanToken)
            user = friendList.firstOrNull { it.id == id }
        }
        if (user != null) {
            // Opening clears the unread count for this user and closes any open group, so only one
            // conversation is selected at a time.
            unreadCounts[user.id] = 0
            selectedGroup.value = null
            selectedUser.value = user
        }
        // The id is reset whether or not a user was found, so setting the same id again later
        // triggers this effect again.
        selectedChatUserId.value = null
    }

    // Keyed on the query, so each keystroke cancels the previous wait. Only a query left unchanged
    // for 300 ms reaches the search; typing "ann" quickly searches once.
    LaunchedEffect(searchQuery) {
        // Waits for typing to pause before searching.
        delay(300)
        // searchAttempted is set only after the search for a non-blank query has finished, so "No
        // people found" cannot appear before the first results arrive.
        DashboardSearchAction(searchQuery, searchResults, isSearching, apiService, cleanToken, searchAttempted)()
        if (searchQuery.isNotBlank()) searchAttempted.value = true
    }

    // Registers the socket listeners once per user id. The SocketListenersDisposable built from
    // the socket and these listeners is the effect's dispose result.
    DisposableEffect(currentUserId) {
        val socket = SocketManager.getSocket()
        // Socket.IO delivers event data as varargs. Only a JSONObject in the first position is
        // read; anything else gives null.
        fun payload(args: Array<Any?>): JSONObject? = args.firstOrNull() as? JSONObject
        val refreshGroupsListener = Emitter.Listener {
            scope.launch {
                refreshGroups(groupList, apiService, cleanToken)
                // After the refresh, if the open group is gone from the list, the open chat is
                // closed.
                selectedGroup.value?.let { open -> if (groupList.none { it.id == open.id }) selectedGroup.value = null }
            }
        }
        val refreshFriendsListener = Emitter.Listener {
            scope.launch { refreshFriends(friendList, context, currentUserId, friendRequests, apiService, cleanToken) }
        }
        val onConnect = Emitter.Listener { onSocketConnected(isSocketConnected) }
        val onDisconnect = Emitter.Listener { onSocketDisconnected(isSocketConnected) }
        val onNewMessage = Emitter.Listener { args ->
            val sender = payload(args)?.optString("sender_id").orEmpty()
            // The unread count grows only for a non-blank sender who is not this user and whose
            // chat is not open. For example, two messages from a closed chat make its badge 2.
            if (sender.isNotBlank() && sender != currentUserId && selectedUser.value?.id != sender) {
                unreadCounts[sender] = (unreadCounts[sender] ?: 0) + 1
            }
            // A new message ends that sender's typing indicator.
            typing[sender] = false
            chatUpdateTrigger.longValue = System.currentTimeMillis()
        }
        val onGroupMessage = Emitter.Listener { args ->
            val data = payload(args)
            val groupId = data?.optString("group_id").orEmpty()
            // A group message counts as unread unless this user sent it or the group is open.
            // Group ids and user ids share the one unreadCounts map.
            if (groupId.isNotBlank() && data?.optString("sender_id") != currentUserId && selectedGroup.value?.id != groupId) {
                unreadCounts[groupId] = (unreadCounts[groupId] ?: 0) + 1
            }
            chatUpdateTrigger.longValue = System.currentTimeMillis()
        }
        // Typing events are keyed by group_id for groups and by sender_id for people, all in the
        // one typing map. A blank or missing key is ignored.
        fun typingListener(key: String, active: Boolean) = Emitter.Listener { args ->
            payload(args)?.optString(key)?.takeIf { it.isNotBlank() }?.let { typing[it] = active }
        }
        val onGroupTypingStart = typingListener("group_id", true)
        val onGroupTypingStop = typingListener("group_id", false)
        val onTypingStart = typingListener("sender_id", true)
        val onTypingStop = typingListener("sender_id", false)
        // The same handler is registered for both account:banned and auth:banned.
        val onAccountBannedListener = Emitter.Listener { onAccountBanned(currentUserId) }
        val onAccountStatusChangeListener = Emitter.Listener { args -> onAccountStatusChange(currentUserId, args) }
        val onConnectError = Emitter.Listener { Log.w("ChatsTab", "Chat socket connection failed") }
        val onSystemNotice = Emitter.Listener { args ->
            payload(args)?.optString("message")?.takeIf { it.isNotBlank() }?.let { activeSystemNotice.value = it }
        }
        // Limit updates are handled only when a ControlsViewModel was supplied; otherwise the
        // event is ignored.
        val onAppsLimitsUpdateListener = Emitter.Listener { args ->
            controlsViewModel?.let { model -> onAppsLimitsUpdate(args, model, currentUserId, context) }
        }
        socket.on(io.socket.client.Socket.EVENT_CONNECT, onConnect)
        socket.on(io.socket.client.Socket.EVENT_DISCONNECT, onDisconnect)
        // All three group membership events share one listener that refetches the groups.
        socket.on("group:added", refreshGroupsListener)
        socket.on("group:deleted", refreshGroupsListener)
        socket.on("group:removed", refreshGroupsListener)
        socket.on("message:new", onNewMessage)
        socket.on("group_message:new", onGroupMessage)
        socket.on("group_typing:start", onGroupTypingStart)
        socket.on("group_typing:stop", onGroupTypingStop)
        // Both vibe:updated and friend_updated refetch the friends and the friend requests.
        socket.on("vibe:updated", refreshFriendsListener)
        socket.on("typing:start", onTypingStart)
        socket.on("typing:stop", onTypingStop)
        socket.on("friend_updated", refreshFriendsListener)
        socket.on("account:banned", onAccountBannedListener)
        socket.on("auth:banned", onAccountBannedListener)
        socket.on("account:status_change", onAccountStatusChangeListener)
        socket.on("connect_error", onConnectError)
        socket.on("notice:update", onSystemNotice)
        socket.on("apps:limits_update", onAppsLimitsUpdateListener)
        SocketListenersDisposable(
            socket, onConnect, onDisconnect, refreshGroupsListener, refreshGroupsListener, refreshGroupsListener,
            onNewMessage, onGroupMessage, onGroupTypingStart, onGroupTypingStop, refreshFriendsListener,
            onTypingStart, onTypingStop, refreshFriendsListener, onAccountBannedListener,
            onAccountStatusChangeListener, onConnectError, onSystemNotice, onAppsLimitsUpdateListener,
        )
    }

    // Screens are checked in order: group details, then shared media, then an open chat. Each
    // returns early, so neither the list nor the dialogs below are composed while it shows.
    val openUser = selectedUser.value
    val openGroup = selectedGroup.value
    if (openGroup != null && showGroupDetails) {
        // Leaving the group closes both the details and the chat, and drops the group from the
        // local list without waiting for a refresh.
        GroupDetailsScreen(
            group = openGroup,
            currentUserId = currentUserId,
            cleanToken = cleanToken,
            apiService = apiService,
            onBack = { showGroupDetails = false },
            onExited = {
                showGroupDetails = false
                selectedGroup.value = null
                groupList.removeAll { it.id == openGroup.id }
            },
            modifier = modifier,
        )
        return
    }
    // Shared media is reachable only from a direct chat, and its image clicks do nothing here.
    if (openUser != null && showSharedMedia) {
        SharedMediaGalleryScreen(
            currentUserId = currentUserId,
            partnerId = openUser.id,
            partnerName = openUser.username,
            onNavigateBack = { showSharedMedia = false },
            onImageClick = {},
        )
        return
    }
    if (openUser != null || openGroup != null) {
        // Back clears both selections, which returns to the list. Opening details shows group info
        // for a group. For a user it opens the member profile, but only when the context is
        // MainActivity.
        FullScreenChatScreen(
            user = openUser,
            group = openGroup,
            currentUserId = currentUserId,
            cleanToken = cleanToken,
            apiService = apiService,
            onBack = {
                selectedUser.value = null
                selectedGroup.value = null
            },
            onOpenDetails = { if (openGroup != null) showGroupDetails = true else if (openUser != null) (context as? com.melrelia.messagingapp.MainActivity)?.openMemberProfile(openUser.id) },
            onOpenSharedMedia = { showSharedMedia = true },
            modifier = modifier,
        )
        return
    }

    // Latest messages per conversation, for previews and ordering.
    val allMessages by chatRepository.allMessages.collectAsState(initial = emptyList())
    // A conversation's key is its group id. For a direct message it is the other party: the
    // recipient when this user sent it, otherwise the sender. So messages from A and messages to A
    // both file under A.
    val messageMap = remember { mutableStateMapOf<String, List<Message>>() }
    LaunchedEffect(allMessages) {
        // The grouping runs off the main thread. The map is then cleared and refilled, with each
        // conversation's messages sorted oldest first.
        val grouped = withContext(Dispatchers.Default) {
            allMessages.groupBy { it.groupId ?: if (it.senderId == currentUserId) it.recipientId.orEmpty() else it.senderId }
        }
        messageMap.clear()
        grouped.forEach { (id, rows) -> messageMap[id] = rows.sortedBy { it.timestamp }.map { it.toMessage() } }
    }
    // Previews repeat the same grouping on the main thread, taking the newest row of each
    // conversation.
    val latestPreview = remember(allMessages) {
        allMessages.groupBy { it.groupId ?: if (it.senderId == currentUserId) it.recipientId.orEmpty() else it.senderId }
            .mapValues { (_, rows) -> rows.maxBy { it.timestamp }.previewText() }
    }
    // Friends are paired with their unread counts, ordered by LastMessageTimeComparator over
    // messageMap, and then filtered. "groups" and "requests" hide every friend, while "family"
    // keeps only contacts for which isFamily is true.
    val friendsOrdered = friendList.map { it to (unreadCounts[it.id] ?: 0) }
        .sortedWith(LastMessageTimeComparator(messageMap))
        .filter { (user, _) ->
            when (filter) {
                "family" -> user.isFamily()
                "friends" -> !user.isFamily()
                "groups", "requests" -> false
                else -> true
            }
        }
    // Groups show under the All, Groups and Family filters. distinctBy on id keeps the lazy item
    // keys unique.
    val groupsShown = if (filter == "all" || filter == "groups" || filter == "family") groupList.distinctBy { it.id } else emptyList()
    // The selection states are wrapped in Ref holders and handed to the click helpers below.
    val selectedUserRef = Ref.ObjectRef<androidx.compose.runtime.MutableState<UserDto?>>().apply { element = selectedUser }
    val selectedGroupRef = Ref.ObjectRef<androidx.compose.runtime.MutableState<GroupDto?>>().apply { element = selectedGroup }

    Column(modifier = modifier.fillMaxSize().background(alabaster)) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).testTag("chat-search"),
            placeholder = { Text("Search people") },
            singleLine = true,
        )
        // A socket notice shows as a dismissible banner. Dismissing only clears the local value;
        // the next notice brings it back.
        activeSystemNotice.value?.let { notice ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(14.dp),
                color = cobalt.copy(alpha = 0.1f),
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(notice, modifier = Modifier.weight(1f), color = obsidian)
                    TextButton(onClick = { activeSystemNotice.value = null }) { Text("✕") }
                }
            }
        }
        if (!isSocketConnected.value) {
            Text(
                "Offline — messages will send when you reconnect",
                color = slate,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // A non-blank query replaces the list with search results and returns from the Column.
        // Filters, stories and conversations stay hidden while searching.
        if (searchQuery.isNotBlank()) {
            // This user is removed from the results before they are counted or shown.
            val results = searchResults.filter { it.id != currentUserId }
            val userItemContent = UserItemContent(results, pendingSentRequests, scope, apiService, cleanToken, selectedChatUserId)
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (isSearching.value) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
                // The empty message needs a finished non-blank search that found nobody other than
                // this user.
                if (searchAttempted.value && !isSearching.value && results.isEmpty()) {
                    item { Text("No people found", color = slate, modifier = Modifier.padding(16.dp)) }
                }
                items(count = results.size, key = { "search:${results[it].id}" }) { index -> userItemContent(this, index) }
            }
            return@Column
        }
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Requests chip shows the current number of pending requests.
            Box(modifier = Modifier.weight(1f)) { RelationshipFilters(filter, friendRequests.size) { filter = it } }
            TextButton(onClick = { creatingGroup = true }, modifier = Modifier.testTag("new-group")) { Text("New group") }
        }
        // The request rows get a copy of the requests to index into, plus the live list to remove
        // from.
        val requestItem = FriendRequestItem(friendRequests.toList(), scope, apiService, cleanToken, selectedChatUserId, friendRequests)
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp).testTag("chat-list"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The stories row appears only under the All filter, as the first item.
            if (filter == "all") {
                item(key = "stories") {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The add tile is disabled during an upload. A picked image is
                                // stored in pickedStoryUri, which opens the caption dialog below.
                                Box(
                                    modifier = Modifier
                                        .size(54.dp)
                                        .clip(CircleShape)
                                        .background(cobalt.copy(alpha = 0.12f))
                                        .clickable(enabled = !isUploadingStory.value) { storyPicker.launch("image/*") }
                                        .testTag("add-story"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (isUploadingStory.value) {
                                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                    } else {
                                        Text("+", color = cobalt, style = MaterialTheme.typography.titleLarge)
                                    }
                                }
                                Text("Your story", color = obsidian, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            }
                        }
                        // Every story uses the linked ring, whatever the relationship. A missing
                        // username shows as "Story".
                        stories.forEach { story ->
                            item {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    val name = story.username ?: "Story"
                                    ChatAvatar(name, story.profile_pic_url, true, Modifier.size(54.dp))
                                    Text(name, color = obsidian, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
            // Requests appear only under the All and Requests filters.
            if (filter == "all" || filter == "requests") {
                items(count = friendRequests.size, key = { "request:${friendRequests[it].sender_id}" }) { index ->
                    requestItem(this, index)
                }
            }
            // Groups come before friends. Group rows have no picture and never get the family
            // styling.
            items(count = groupsShown.size, key = { "group:${groupsShown[it].id}" }) { index ->
                val group = groupsShown[index]
                ConversationCard(
                    group.name,
                    null,
                    false,
                    latestPreview[group.id] ?: "Group chat",
                    if (typing[group.id] == true) "typing…" else "",
                    unreadCounts[group.id] ?: 0,
                    DashboardGroupSelect1(unreadCounts, group, selectedGroupRef),
                    DashboardGroupSelect2(unreadCounts, group, selectedGroupRef),
                )
            }
            // Friend rows show the newest message preview, or a greeting when there is none. A
            // long press is handled by DashboardRemoveContactClick, which is given the remove
            // dialog's state.
            items(count = friendsOrdered.size, key = { "friend:${friendsOrdered[it].first.id}" }) { index ->
                val (friend, unread) = friendsOrdered[index]
                ConversationCard(
                    friend.username,
                    friend.profile_picture_url,
                    friend.isFamily(),
                    latestPreview[friend.id] ?: "Say hello 👋",
                    if (typing[friend.id] == true) "typing…" else "",
                    unread,
                    DashboardUserSelectClick(unreadCounts, friend, selectedUserRef),
                    DashboardRemoveContactClick(friend, removeContactError, contactToRemove),
                )
            }
            // The hint shows when no friends, groups or requests are present; for example, under
            // the Requests filter with none pending.
            if (friendsOrdered.isEmpty() && groupsShown.isEmpty() && friendRequests.isEmpty()) {
                item { Text("No conversations yet. Search for people to start chatting.", color = slate, modifier = Modifier.padding(16.dp)) }
            }
        }
    }

    // The dialogs compose after the list, so they appear only while no conversation screen has
    // returned early.
    pickedStoryUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { pickedStoryUri.value = null },
            title = { Text("New story") },
            text = {
                OutlinedTextField(
                    value = pendingStoryCaption.value,
                    onValueChange = { pendingStoryCaption.value = it },
                    label = { Text("Caption") },
                    modifier = Modifier.fillMaxWidth().testTag("story-caption"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickedStoryUri.value = null
                        isUploadingStory.value = true
                        scope.launch(Dispatchers.IO) {
                            // Runs on the IO dispatcher. The dialog has already closed and
                            // isUploadingStory is set, so the add tile shows a spinner. The
                            // caption is passed as its state holder, not as a value.
                            uploadStory(
                                uri, apiService, cleanToken, pendingStoryCaption, currentUserId, stories, context,
                                currentUsername, currentUserProfilePic, isUploadingStory,
                            )
                        }
                    },
                    modifier = Modifier.testTag("post-story"),
                ) { Text("Post") }
            },
            dismissButton = { TextButton(onClick = { pickedStoryUri.value = null }) { Text("Cancel") } },
        )
    }

    // Create needs a non-blank name and at least one member. Confirming copies the trimmed name
    // and the chosen members, resets the dialog, and then creates the group in the background.
    if (creatingGroup) {
        // The member picker lists every friend, whatever the current filter, and toggles ids in
        // newGroupMembers.
        val memberItem = NewGroupMemberItem(friendList, newGroupMembers)
        AlertDialog(
            onDismissRequest = { creatingGroup = false },
            title = { Text("New group") },
            text = {
                Column {
                    OutlinedTextField(
                        value = newGroupName,
                        onValueChange = { newGroupName = it },
                        label = { Text("Group name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("new-group-name"),
                    )
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        items(count = friendList.size, key = { friendList[it].id }) { index -> memberItem(this, index) }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = newGroupName.trim()
                        val members = newGroupMembers.toList()
                        creatingGroup = false
                        newGroupName = ""
                        newGroupMembers.clear()
                        scope.launch { createGroupAndUpdateList(apiService, cleanToken, name, members, groupList) }
                    },
                    enabled = newGroupName.isNotBlank() && newGroupMembers.isNotEmpty(),
                    modifier = Modifier.testTag("create-group"),
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { creatingGroup = false }) { Text("Cancel") } },
        )
    }

    contactToRemove.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToRemove.value = null },
            title = { Text("Remove ${contact.username}?") },
            text = {
                Column {
                    Text("You will no longer be able to message each other.")
                    removeContactError.value?.let { Text(it, color = coral) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The RelationshipContact is built from the UserDto; no family link id or
                        // sharing state is carried over.
                        val person = RelationshipContact(
                            id = contact.id,
                            username = contact.username,
                            paired_family = contact.paired_family,
                            friend = contact.friend,
                            capabilities = contact.capabilities.orEmpty(),
                            family_link_id = null,
                            sharing_state = null,
                            adult_family = contact.adult_family,
                        )
                        // An exception, or removeFriend returning false, keeps the dialog open
                        // with an error. Success drops the contact from the local list and closes
                        // the dialog.
                        val removed = runCatching {
                            withContext(Dispatchers.IO) { removeFriend(invitationApi, "Bearer $cleanToken", person) }
                        }.getOrDefault(false)
                        if (removed) {
                            friendList.removeAll { it.id == contact.id }
                            contactToRemove.value = null
                        } else {
                            // The error is shown inside the dialog, below the warning text.
                            removeContactError.value = "Could not remove this contact. Try again."
                        }
                    }
                }) { Text("Remove", color = coral) }
            },
            dismissButton = { TextButton(onClick = { contactToRemove.value = null }) { Text("Cancel") } },
        )
    }
}
