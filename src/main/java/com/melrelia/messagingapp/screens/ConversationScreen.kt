/*
 * Shows one conversation: a header with call and chat actions, a list of messages anchored at the
 * bottom, a check-in bar, a reply preview and a text box, plus dialogs for message options and
 * full-size photos. Messages come from the view model's stream, are mapped for display and
 * reversed so index 0 is the newest, and only the first visibleCount of them are drawn. Socket
 * listeners for typing and a lifecycle observer are added inside DisposableEffects and removed in
 * their onDispose, so they last only as long as their key. Text goes out through repository.send,
 * and photo and voice uploads run through helpers that get dbHelper and chatUpdateTrigger. The
 * reply and selected-message states are passed to each list item and read by the dialogs at the
 * end.
 */
package com.melrelia.messagingapp.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.calls.ActiveGroupCallBanner
import com.melrelia.messagingapp.calls.CallController
import com.melrelia.messagingapp.components.FriendQuickActions
import com.melrelia.messagingapp.components.LiveMicButton
import com.melrelia.messagingapp.components.PopOutBubbleButton
import com.melrelia.messagingapp.components.SafetyEventMessage
import com.melrelia.messagingapp.local.ChatDatabaseHelper
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.repository.toMessage
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.VoiceRecorderManager
import io.socket.emitter.Emitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One conversation, direct ([user]) or group ([group]). Messages come from the local store, which
 * the socket and the history sync keep current; sends are queued there first.
 */
@Composable
fun FullScreenChatScreen(
    user: UserDto?,
    group: GroupDto?,
    currentUserId: String,
    cleanToken: String,
    apiService: AuthApiService,
    onBack: () -> Unit,
    onOpenDetails: () -> Unit,
    onOpenSharedMedia: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isGroup = group != null
    // If both user and group are null, the screen returns at once and draws nothing; when both are
    // given, the group id wins.
    val targetId = group?.id ?: user?.id ?: return
    val targetName = group?.name ?: user?.username ?: "Chat"
    // Groups always count as family. The nullable equals is case-insensitive and gives false for a
    // null relation_type, so "Family" matches and a missing value does not.
    val isFamily = isGroup || user?.paired_family == true || user?.relation_type.equals("family", true)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current

    // Remembered per currentUserId, so signing in as another user gets a new repository instead of
    // reusing the old one.
    val repository = remember(currentUserId) { ChatRepository.get(context, currentUserId) }
    // The key includes both the user and the target, so each conversation gets its own view model.
    // Without it, viewModel would return the first instance of this class in the store and ignore
    // the new factory arguments.
    val model: ChatViewModel = viewModel(
        key = "chat:$currentUserId:$targetId",
        factory = ChatViewModel.Factory(repository, apiService, cleanToken, targetId, isGroup, targetName),
    )
    val entities by model.messages.collectAsState()
    // Newest first, for a list laid out from the bottom.
    val cachedMessages = remember(entities) { entities.map { it.toMessage(targetName) }.asReversed() }
    // Keyed on targetId, so opening another chat resets the window to 20 messages and clears the
    // scroll flag.
    val visibleCount = remember(targetId) { mutableStateOf(20) }
    val hasScrolledToBottom = remember(targetId) { mutableStateOf(false) }
    // The list is newest-first, so take keeps the newest ones: with 50 cached messages and
    // visibleCount 20, indices 0 to 19 are the 20 most recent.
    val displayed = cachedMessages.take(visibleCount.value)
    val listState = rememberLazyListState()
    // derivedStateOf makes readers react only when the index changes, not on every scroll frame.
    // With the reversed layout the last visible index is the oldest message on screen, and it is 0
    // when nothing is laid out yet.
    val lastVisibleIndex = remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 } }

    // Runs again whenever the number of messages changes. The helper returns a function that is
    // called with this coroutine scope.
    LaunchedEffect(cachedMessages.size) {
        ScrollToBottomEffect(cachedMessages, listState, hasScrolledToBottom, visibleCount)(this)
    }
    // Runs again when the oldest visible row or the message count changes, which gives the helper
    // a chance to grow visibleCount.
    LaunchedEffect(lastVisibleIndex.value, cachedMessages.size) {
        loadMoreMessages(displayed, cachedMessages, lastVisibleIndex, visibleCount)
    }

    // The open chat is the active one, so bubbles and notifications for it stay quiet.
    DisposableEffect(targetId) {
        // Only the field for this kind of chat is set; the returned disposable is what runs when
        // the target changes or the screen leaves.
        if (isGroup) ActiveChatTracker.currentChatGroupId = targetId else ActiveChatTracker.currentChatUserId = targetId
        ActiveChatDisposable()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once at first composition, so a screen that opens while already resumed counts as
    // resumed without waiting for a lifecycle event.
    val isResumed = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycleOwner) {
        // Every lifecycle event recomputes the flag from the current state, so the flag does not
        // depend on which event arrived.
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Read receipts for what is on screen, while the screen is in front.
    LaunchedEffect(entities, isResumed.value) {
        // While the screen is in the background nothing is marked read. The effect restarts when
        // isResumed turns true and marks everything then.
        if (!isResumed.value) return@LaunchedEffect
        markChatRead(currentUserId, targetId)
        // Only messages from others that are not yet "seen" and have a server id are sent. For
        // example, your own message, a seen one and a delivered one with id "s3" give ["s3"].
        // Messages without a server id are dropped.
        val incoming = entities.filter { it.senderId != currentUserId && it.status != "seen" }.mapNotNull { it.serverId }
        markIncomingMessagesRead(isGroup, targetId, incoming, isResumed)
    }

    // Typing from the other side.
    var typingLabel by remember(targetId) { mutableStateOf<String?>(null) }
    DisposableEffect(targetId) {
        // The socket is read once per target. If it is null at that moment, no typing listeners
        // are added until the effect runs again.
        val socket = SocketManager.socket
        val start = Emitter.Listener { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@Listener
            // Group events match on group_id. Direct events match when the sender is the other
            // person.
            val matches = if (isGroup) payload.optString("group_id") == targetId else payload.optString("sender_id") == targetId
            // Your own typing echoes are ignored. A blank username shows as "Someone is typing…".
            if (matches && payload.optString("sender_id") != currentUserId) {
                typingLabel = if (isGroup) "${payload.optString("sender_username").ifBlank { "Someone" }} is typing…" else "typing…"
            }
        }
        val stop = Emitter.Listener { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@Listener
            val matches = if (isGroup) payload.optString("group_id") == targetId else payload.optString("sender_id") == targetId
            // A matching stop event clears the label without checking who sent it.
            if (matches) typingLabel = null
        }
        val startEvent = if (isGroup) "group_typing:start" else "typing:start"
        val stopEvent = if (isGroup) "group_typing:stop" else "typing:stop"
        socket?.on(startEvent, start)
        socket?.on(stopEvent, stop)
        // off is given the same listener objects that were added, so only this screen's handlers
        // are removed.
        onDispose {
            socket?.off(startEvent, start)
            socket?.off(stopEvent, stop)
        }
    }

    val replyMessage = remember(targetId) { mutableStateOf<Message?>(null) }
    val selectedMessageForOptions = remember(targetId) { mutableStateOf<Message?>(null) }
    val fullScreenImageUrl = remember { mutableStateOf<String?>(null) }
    var input by remember(targetId) { mutableStateOf("") }
    // Goes up on every keystroke that leaves text. Because the effect below is keyed on it, each
    // change cancels the running stop effect and starts a new one.
    var typingNonce by remember { mutableIntStateOf(0) }
    LaunchedEffect(typingNonce) {
        // At first composition the value is 0, so no stop event goes out before the user has
        // typed.
        if (typingNonce == 0) return@LaunchedEffect
        if (isGroup) TypingStopGroupEffect(targetId)(this) else TypingStopEffect(targetId)(this)
    }

    fun send(text: String) {
        // The socket is fetched on each send, not captured once, so a send uses whatever
        // connection exists at that moment.
        repository.send(text, targetId, isGroup, SocketManager.getSocket())
    }

    val dbHelper = remember { ChatDatabaseHelper(context) }
    val chatUpdateTrigger = remember { mutableLongStateOf(0L) }
    val selectedGroup = remember(group) { mutableStateOf(group) }
    val selectedUser = remember(user) { mutableStateOf(user) }
    // GetContent returns null when the user cancels. The upload runs on the IO dispatcher in the
    // composition's scope, so it is cancelled if the screen leaves composition.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                uploadSelectedImage(context, uri, cleanToken, selectedGroup, selectedUser, dbHelper, chatUpdateTrigger)
            }
        }
    }

    val voiceRecorder = remember { VoiceRecorderManager(context) }
    val isRecording = remember { mutableStateOf(false) }
    val isUploadingAudio = remember { mutableStateOf(false) }
    // Permission is checked once at first composition and then updated only from the result of the
    // permission request below.
    val hasRecordAudioPermission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasRecordAudioPermission.value = granted
    }
    // Keyed on targetId, so gesture handling restarts with fresh values when the chat changes.
    val voiceModifier = Modifier.pointerInput(targetId) {
        voiceNoteGesture(
            micPermission, voiceRecorder, haptic, scope, context, isUploadingAudio, isRecording,
            hasRecordAudioPermission, cleanToken, targetId, isGroup, dbHelper, chatUpdateTrigger,
        )
    }

    BackHandler(onBack = onBack)

    Column(modifier = modifier.fillMaxSize().background(alabaster).imePadding()) {
        // The subtitle shows the typing label while someone is typing, otherwise a fixed text for
        // the kind of chat.
        FullScreenChatHeader(
            targetName,
            user?.profile_picture_url,
            isFamily,
            typingLabel ?: if (isGroup) "Group chat" else "Direct messages",
            isGroup,
            onBack,
            onOpenDetails,
        ) {
            IconButton(
                onClick = { CallController.startOutgoing(context, targetId, targetName, false, isGroup) },
                modifier = Modifier.testTag("voice-call"),
            ) { Icon(Icons.Filled.Call, contentDescription = "Voice call", tint = cobalt) }
            IconButton(
                onClick = { CallController.startOutgoing(context, targetId, targetName, true, isGroup) },
                modifier = Modifier.testTag("video-call"),
            ) { Icon(Icons.Filled.Videocam, contentDescription = "Video call", tint = cobalt) }
            FriendQuickActions(onSend = ::send)
            if (!isGroup) {
                TextButton(onClick = onOpenSharedMedia) { Text("Media") }
            }
            PopOutBubbleButton(targetId, targetName, user?.profile_picture_url, isGroup)
            if (isGroup) {
                LiveMicButton(targetId)
                ActiveGroupCallBanner(targetId)
            }
        }
        // reverseLayout puts index 0 at the bottom, which matches the newest-first order of
        // displayed.
        LazyColumn(
            state = listState,
            reverseLayout = true,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat-messages"),
        ) {
            val itemContent = MessageItemContent(displayed, currentUserId, isGroup, replyMessage, selectedMessageForOptions, fullScreenImageUrl)
            // Keys fall back to "i" plus the index when localId is blank, so each row still has a
            // key. Stable keys keep a row's state when new messages push it down.
            items(count = displayed.size, key = { displayed[it].localId.ifBlank { "i$it" } }) { index ->
                itemContent(this, index)
            }
        }
        typingLabel?.let { TypingIndicator(it) }
        // Check-in and pickup events are sent through the same send path as typed text.
        QuickCheckInBar(
            onSafeCheckIn = { SafetyEventMessage.captureAndSend(context, SafetyEventMessage.TYPE_CHECK_IN, ::send) },
            onHeadingHome = { send("🏠 Heading home") },
            voiceModifier = voiceModifier,
            isRecording = isRecording.value,
            enabled = !isUploadingAudio.value,
            onPickUp = { SafetyEventMessage.captureAndSend(context, SafetyEventMessage.TYPE_PICKUP, ::send) },
        )
        replyMessage.value?.let { reply ->
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "↩ ${reply.senderUsername}: ${reply.content}",
                    modifier = Modifier.weight(1f),
                    color = slate,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TextButton(onClick = { replyMessage.value = null }) { Text("✕") }
            }
        }
        Surface(color = Color.White) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { imagePicker.launch("image/*") }) { Text("📷") }
                OutlinedTextField(
                    value = input,
                    onValueChange = { value ->
                        input = value
                        if (value.isNotEmpty()) {
                            val socket = SocketManager.socket
                            if (isGroup) {
                                socket?.emit("group_typing:start", JSONObject().put("group_id", targetId))
                            } else {
                                socket?.emit("typing:start", JSONObject().put("recipient_id", targetId))
                            }
                            typingNonce += 1
                        }
                    },
                    modifier = Modifier.weight(1f).testTag("chat-input"),
                    placeholder = { Text("Message $targetName") },
                    maxLines = 5,
                )
                // Blank or whitespace-only input is ignored. When replying, the first line of the
                // quoted message, cut to 80 characters, is prefixed with "> ": replying to "Hello
                // there" followed by a second line with "hi" sends "> Hello there" then "hi" on
                // the next line. After that the input and the reply are cleared and the list
                // scrolls.
                TextButton(
                    onClick = {
                        val text = input.trim()
                        if (text.isEmpty()) return@TextButton
                        val quoted = replyMessage.value?.let { "> ${it.content.lineSequence().first().take(80)}\n$text" } ?: text
                        send(quoted)
                        input = ""
                        replyMessage.value = null
                        scope.launch { ScrollToTopEffect(listState)(this) }
                    },
                    modifier = Modifier.testTag("chat-send"),
                ) { Text("Send", color = cobalt) }
            }
        }
    }

    // Opened from a list item through selectedMessageForOptions. Each action clears that state,
    // which closes the dialog.
    selectedMessageForOptions.value?.let { message ->
        AlertDialog(
            onDismissRequest = { selectedMessageForOptions.value = null },
            title = { Text("Message") },
            text = { Text(message.content, maxLines = 4, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                TextButton(onClick = {
                    replyMessage.value = message
                    selectedMessageForOptions.value = null
                }) { Text("Reply") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(message.content))
                        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                        selectedMessageForOptions.value = null
                    }) { Text("Copy") }
                    // Delete is offered only for messages the current user sent.
                    if (message.senderId == currentUserId) {
                        TextButton(onClick = {
                            repository.delete(message.localId)
                            selectedMessageForOptions.value = null
                        }) { Text("Delete") }
                    }
                }
            },
        )
    }

    // Tapping the dark backdrop or dismissing the dialog clears the URL, which closes the viewer.
    fullScreenImageUrl.value?.let { url ->
        Dialog(onDismissRequest = { fullScreenImageUrl.value = null }) {
            Box(
                modifier = Modifier.fillMaxSize().background(obsidian).clickable { fullScreenImageUrl.value = null },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(model = url, contentDescription = "Photo", modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
