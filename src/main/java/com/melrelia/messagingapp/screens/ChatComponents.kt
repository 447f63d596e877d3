/*
 * Compose pieces for the chat screens: avatars, relationship pills, filter chips, conversation
 * rows, friend-request and group-member rows, a typing indicator and message bubbles. Most rows
 * take plain values and callbacks and leave state changes to the caller. The friend-request row is
 * different: it calls the API itself and edits the shared request list and the selected-chat state
 * it is handed. A message bubble picks one content kind per message, checking safety events, call
 * logs, trusted SOS audio, then the image and voice prefixes in that order. Encrypted image and
 * voice attachments are resolved to a file on a coroutine only when needed.
 */
package com.melrelia.messagingapp.screens

import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.calls.CallLog
import com.melrelia.messagingapp.calls.CallLogCard
import com.melrelia.messagingapp.components.SafetyEventCard
import com.melrelia.messagingapp.components.SafetyEventMessage
import com.melrelia.messagingapp.components.bubbleMessageText
import com.melrelia.messagingapp.crypto.EncryptedChatAttachment
import com.melrelia.messagingapp.sos.SosAudioCard
import com.melrelia.messagingapp.sos.SosAudioDisplay
import com.melrelia.messagingapp.sos.rememberSosAudioDisplay
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.viewmodels.GroupDetailsState
import com.melrelia.messagingapp.viewmodels.GroupDetailsViewModel
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Round avatar: the picture when there is one, else the first letter; linked family get a ring. */
@Composable
fun ChatAvatar(name: String, avatarUrl: String?, isLinked: Boolean, modifier: Modifier = Modifier) {
    // The circle is clipped twice. The outer clip shapes the tinted background. The 2.dp padding,
    // used only for linked contacts, exposes that background as a ring. The inner clip keeps the
    // picture round inside the ring.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (isLinked) emerald.copy(alpha = 0.18f) else cobalt.copy(alpha = 0.12f))
            .padding(if (isLinked) 2.dp else 0.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A missing URL and a blank URL both fall back to the letter.
        if (avatarUrl.isNullOrBlank()) {
            // Trimming first stops leading spaces from producing a blank letter. For example, "
            // ana" gives "A", while an empty or all-space name gives "?".
            Text(
                name.trim().take(1).uppercase().ifBlank { "?" },
                color = if (isLinked) emerald else cobalt,
                fontWeight = FontWeight.Bold,
            )
        } else {
            // The image fills the inner clipped box, so for linked contacts the 2.dp ring stays
            // visible around it.
            AsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}

/** "Family" for a linked family member, "Friend" otherwise. */
@Composable
fun RelationshipPill(isLinked: Boolean) {
    // One colour drives both the text and its 12% tinted background, so a linked contact reads
    // emerald on emerald.
    val color = if (isLinked) emerald else cobalt
    Text(
        text = if (isLinked) "Family" else "Friend",
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Filter chips above the conversation list; the request count shows on the Requests chip. */
@Composable
fun RelationshipFilters(selected: String, requestCount: Int, onSelect: (String) -> Unit) {
    // The first value of each pair is the key passed to onSelect and compared with selected; the
    // second is the label shown. The Chats tab filters on exactly these keys ("family", "friends",
    // "groups", "requests", anything else as all).
    val filters = listOf("all" to "All", "family" to "Family", "friends" to "Friends", "groups" to "Groups", "requests" to "Requests")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each key is both the lazy item key and the test-tag suffix, so the keys must stay
        // unique.
        filters.forEach { (key, label) ->
            item(key) {
                // The count is added only when it is positive. With 3 pending requests the chip
                // reads "Requests (3)"; with 0 it reads just "Requests".
                FilterChip(
                    selected = selected == key,
                    onClick = { onSelect(key) },
                    label = { Text(if (key == "requests" && requestCount > 0) "$label ($requestCount)" else label) },
                    modifier = Modifier.testTag("chat-filter-$key"),
                )
            }
        }
    }
}

/** One conversation in the Chats tab. */
@Composable
fun ConversationCard(
    name: String,
    avatarUrl: String?,
    isFamily: Boolean,
    preview: String,
    status: String,
    unread: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The detector reads the latest handlers, so a recomposed row keeps a press in progress.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    // The test tag includes the display name, so two rows with the same name share a tag.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("conversation-$name"),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so the gesture detector is installed once for
                    // the row's lifetime. It decides between tap and long press itself, and the
                    // Row has no separate clickable.
                    detectTapGestures(
                        onTap = { currentOnClick() },
                        onLongPress = { currentOnLongClick() },
                    )
                }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same isFamily flag drives both the avatar ring and the pill, so the two always
            // agree.
            ChatAvatar(name, avatarUrl, isFamily, Modifier.size(46.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A weight with fill = false lets a short name take only its own width. A long
                    // name shrinks and ellipsizes instead, so the pill stays visible.
                    Text(name, modifier = Modifier.weight(1f, fill = false), color = obsidian, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    RelationshipPill(isFamily)
                }
                Text(preview, color = slate, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank status adds no third line, so rows where nobody is typing stay two lines
                // tall.
                if (status.isNotBlank()) {
                    Text(status, color = slate.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
            // The badge appears only for a positive count; zero shows nothing.
            if (unread > 0) {
                Box(
                    modifier = Modifier.clip(CircleShape).background(coral).padding(horizontal = 7.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(unread.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** An incoming friend request: accepting makes the sender a friend and opens the chat. */
@Composable
fun FriendRequestCardContent(
    request: FriendRequestDto,
    scope: CoroutineScope,
    apiService: AuthApiService,
    cleanToken: String,
    selectedChatUserId: MutableState<String?>,
    friendRequests: SnapshotStateList<FriendRequestDto>,
) {
    // busy is keyed on request_id, so a row that is reused for another request starts enabled.
    // While the accept call runs, busy disables both Accept and Decline.
    var busy by remember(request.request_id) { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChatAvatar(request.username, null, false, Modifier.size(40.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(request.username, color = obsidian, fontWeight = FontWeight.SemiBold)
            Text("wants to connect", color = slate, style = MaterialTheme.typography.bodySmall)
        }
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // A thrown network error and a non-successful HTTP response both become false.
                    // A failure therefore only re-enables the buttons and leaves the request in
                    // the list.
                    val accepted = runCatching {
                        withContext(Dispatchers.IO) {
                            apiService.acceptFriendRequest("Bearer $cleanToken", mapOf("senderId" to request.sender_id))
                        }.isSuccessful
                    }.getOrDefault(false)
                    // busy is reset before the success check, so after a failure the user can
                    // press Accept again.
                    busy = false
                    if (accepted) {
                        // Removing the request from the shared list drops this row from the
                        // caller's list. Setting selectedChatUserId then makes the Chats tab
                        // resolve the sender and open their conversation.
                        friendRequests.remove(request)
                        selectedChatUserId.value = request.sender_id
                    }
                }
            },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = cobalt),
            modifier = Modifier.testTag("accept-request-${request.sender_id}"),
        ) { Text("Accept") }
        // Decline only removes the request from the shared local list; no API call is made here.
        OutlinedButton(onClick = { friendRequests.remove(request) }, enabled = !busy) { Text("Decline") }
    }
}

/** A contact who can be added to the group. */
@Composable
fun GroupDetailsMemberContent(contact: UserDto, model: GroupDetailsViewModel, state: State<GroupDetailsState>) {
    // The state is read once per composition, so any change to members, busy or loading recomposes
    // this row.
    val current = state.value
    // Membership is matched by id. A contact already in members shows a disabled "Member" button
    // instead of "Add".
    val member = current.members.any { it.id == contact.id }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChatAvatar(contact.username, contact.profile_picture_url, contact.paired_family, Modifier.size(36.dp))
        Text(contact.username, modifier = Modifier.weight(1f), color = obsidian)
        // The button is also disabled while the model is busy or loading, so a second add cannot
        // be started from this row mid-request.
        TextButton(
            onClick = { model.addMember(contact) },
            enabled = !member && !current.busy && !current.loading,
        ) { Text(if (member) "Member" else "Add") }
    }
}

/** The three bouncing dots shown while the other side types. */
@Composable
fun TypingIndicator(label: String) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each of the three dots gets its own Animatable and its own effect, and its index is
        // passed to animateTypingDot. LaunchedEffect(Unit) starts once per dot and runs until the
        // indicator leaves composition.
        repeat(3) { index ->
            val dot = remember { Animatable(0f) }
            LaunchedEffect(Unit) { animateTypingDot(index, dot) }
            // The offset is computed in a layout lambda, so animation frames move the dot without
            // recomposing. A value of 1 lifts the dot 4.dp and 0.5 lifts it 2.dp.
            Box(
                modifier = Modifier
                    .offset { IntOffset(0, (-4 * dot.value).dp.roundToPx()) }
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(slate),
            )
        }
        Text(label, color = slate, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("typing-indicator"))
    }
}

/**
 * Shows an image attachment. A localPath is used at once. Otherwise the content, with the
 * "[IMAGE]" prefix removed, is resolved through EncryptedChatAttachment. Until that finishes, or
 * if it fails, a "📷 Photo" placeholder is shown.
 */
@Composable
private fun AttachmentImage(content: String, onImageClick: (String) -> Unit, localPath: String?) {
    val context = LocalContext.current
    // produceState starts from localPath and restarts when localPath or content changes. The
    // resolve call runs only when no local path was given.
    val path by produceState(localPath, content) {
        if (value == null) {
            // Any exception from resolve becomes null, which leaves the placeholder on screen.
            value = runCatching { EncryptedChatAttachment.resolve(context, content.removePrefix("[IMAGE]")) }.getOrNull()
        }
    }
    // Copying the delegated value into a local variable lets Kotlin smart-cast it to non-null in
    // the else branch.
    val file = path
    if (file == null) {
        Text("📷 Photo", modifier = Modifier.padding(4.dp))
    } else {
        AsyncImage(
            model = File(file),
            contentDescription = "Photo",
            modifier = Modifier
                .widthIn(max = 220.dp)
                .height(180.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onImageClick("file://$file") },
        )
    }
}

/**
 * Play/stop toggle for a voice attachment. The MediaPlayer is held in state, so the label switches
 * between play and stop. The player is released when stopped, when playback completes, and when
 * the composable leaves or its content changes.
 */
@Composable
private fun VoiceNote(content: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // Releasing on dispose, keyed on content, keeps a playing MediaPlayer from outliving the
    // bubble or carrying over to a different voice note.
    DisposableEffect(content) { onDispose { player?.release(); player = null } }
    TextButton(onClick = {
        player?.let {
            it.release()
            player = null
            return@TextButton
        }
        scope.launch {
            // The "[VOICE]"-prefixed content is resolved inside the coroutine. If that throws or
            // yields null, nothing plays and the button stays on play.
            val path = runCatching { EncryptedChatAttachment.resolve(context, content.removePrefix("[VOICE]")) }.getOrNull()
                ?: return@launch
            // prepare runs synchronously before start. An exception from setDataSource, prepare or
            // start leaves player null, so the label stays on play.
            player = runCatching {
                MediaPlayer().apply {
                    setDataSource(path)
                    // On completion the player releases itself and clears the state, which
                    // switches the button back to play.
                    setOnCompletionListener { done -> done.release(); player = null }
                    prepare()
                    start()
                }
            }.getOrNull()
        }
    }) { Text(if (player == null) "▶ Voice note" else "■ Stop") }
}

/**
 * One message of a conversation: swipe right to reply, long press for options. Attachments,
 * safety events, call logs and SOS audio get their own content.
 */
@Composable
fun ChatMessageItem(
    message: Message,
    currentUserId: String,
    isGroupChat: Boolean,
    onReply: (Message) -> Unit,
    onLongPress: (Message) -> Unit,
    onImageClick: (String) -> Unit,
    onVoiceMessageListenedChange: (Message) -> Unit,
) {
    // mine drives the bubble's alignment, its fill colour, and whether a delivery status is added
    // after the time.
    val mine = message.senderId == currentUserId
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The swipe offset is keyed on localId, so a recycled row showing another message starts at 0.
    val offsetX = remember(message.localId) { Animatable(0f) }
    val display = rememberSosAudioDisplay(message.content, currentUserId, message.senderId, isGroupChat, message.serverId)
    // The parse results are remembered per content string, so they run again only when the message
    // text changes.
    val event = remember(message.content) { SafetyEventMessage.parse(message.content) }
    val call = remember(message.content) { CallLog.parse(message.content) }
    // The timestamp is formatted in the device's short time style. For example, a message sent at
    // 14:05 local time shows as "2:05 PM" or "14:05", depending on locale.
    val time = remember(message.timestamp) { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp)) }
    // The gesture detectors stay keyed on the message's local id and read its latest state.
    val currentMessage by rememberUpdatedState(message)
    val currentOnReply by rememberUpdatedState(onReply)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    // The offset reads offsetX inside its lambda, so drag frames skip recomposition. Swipe and
    // long press are separate pointerInput blocks, and each restarts only when localId changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .pointerInput(message.localId) { detectSwipeToReply(offsetX, haptic, { currentOnReply(currentMessage) }, message, scope) }
            .pointerInput(message.localId) { detectChatMessageLongPress(haptic, { currentOnLongPress(currentMessage) }, message) }
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .testTag("message-${message.localId}"),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Fill colours follow a precedence. Trusted SOS audio comes first, then a safety event,
        // then the own-message cobalt. For example, your own safety-event message gets the emerald
        // tint, not cobalt.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(18.dp),
            color = when {
                display == SosAudioDisplay.TRUSTED -> coral.copy(alpha = 0.15f)
                event != null -> emerald.copy(alpha = 0.12f)
                // White text is used only on the cobalt fill, meaning own messages that are
                // neither a safety event nor trusted SOS audio. Every tinted or white bubble uses
                // obsidian text.
                mine -> cobalt
                else -> Color.White
            },
            contentColor = if (mine && event == null && display != SosAudioDisplay.TRUSTED) Color.White else obsidian,
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender name is shown only for other people's messages in a group chat. It is
                // skipped when blank or when it is the literal "User".
                if (isGroupChat && !mine && message.senderUsername.isNotBlank() && message.senderUsername != "User") {
                    Text(message.senderUsername, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                when {
                    // The first matching branch wins. A message that parses as a safety event
                    // shows as that card even if its text also starts with "[IMAGE]".
                    event != null -> SafetyEventCard(event)
                    call != null -> CallLogCard(call)
                    display == SosAudioDisplay.TRUSTED -> SosAudioCard(message.content)
                    message.content.startsWith("[IMAGE]") -> AttachmentImage(message.content, onImageClick, message.localMediaPath)
                    message.content.startsWith("[VOICE]") -> VoiceNote(message.content)
                    else -> Text(bubbleMessageText(message.content, display))
                }
                // Only the reaction values are shown, joined with spaces; the map keys are not
                // shown.
                if (message.reactions.isNotEmpty()) {
                    Text(message.reactions.values.joinToString(" "), fontSize = 14.sp)
                }
                // Only your own messages carry the status, for example "14:05 · Seen". Other
                // people's messages show only the time.
                Text(
                    text = if (mine) "$time · ${statusLabel(message.status)}" else time,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End).testTag("message-status-${message.localId}"),
                )
            }
        }
    }
}

/**
 * Maps delivery states to labels. "seen" and "read" share one label, and an unknown status is
 * shown as-is, so "pending" stays "pending".
 */
internal fun statusLabel(status: String): String = when (status) {
    "queued" -> "Sending…"
    "failed" -> "Not sent"
    "sent" -> "Sent"
    "delivered" -> "Delivered"
    "seen", "read" -> "Seen"
    else -> status
}

/** A round initial on the avatar colour ("#RRGGBB"); an unreadable colour falls back to emerald. */
@Composable
fun AvatarBubble(label: String, hex: String?) {
    // Any exception from parseColor falls back to emerald; for example, "#12" is too short to
    // parse. remember keyed on hex parses each value only once.
    val color = remember(hex) {
        runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(emerald)
    }
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
