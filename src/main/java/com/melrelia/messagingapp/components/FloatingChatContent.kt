/*
 * Compose UI for floating chats. SystemFloatingChat draws a collapsed capsule or the expanded
 * conversation, FloatingConversationSelector lists open conversations, and BubbleChat is the
 * conversation inside a system bubble. There are also helpers for preview lines, header status
 * text and safety-event messages. SystemFloatingChat and BubbleChat both render each message with
 * FloatingMessagesBubbleContent and take input from FloatingComposer, which passes trimmed,
 * non-empty text to onSend. Their message lists jump to the newest item whenever the list size
 * changes. Data and actions come from the caller; local state is limited to the composer draft,
 * list scroll positions and remembered parse results.
 */
package com.melrelia.messagingapp.components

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.calls.CallLog
import com.melrelia.messagingapp.calls.CallLogCard
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.sos.SosAudioCard
import com.melrelia.messagingapp.sos.SosAudioDisplay
import com.melrelia.messagingapp.sos.sosAudioDisplay
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.viewmodels.SharedMapViewModel
import java.text.DateFormat

/** One conversation in the floating selector: who, the latest line, and its unread count. */
data class FloatingSelectorRow(
    val target: FloatingChatTarget,
    val preview: String,
    val unread: Int,
)

/**
 * The selector line for a conversation: the stored latest message when there is one, else the
 * incoming preview, else a placeholder. Group lines name the sender.
 */
fun MessageEntity?.selectorPreview(preview: BubbleMessagePreview?, isGroup: Boolean, myId: String): String {
    /**
     * A null receiver, meaning no stored message, falls back to the incoming preview's text, then
     * to the placeholder. Any stored message takes precedence over preview.
     */
    val latest = this ?: return preview?.text ?: "No messages yet"
    val text = latest.previewText()
    return when {
        // Own messages get the "You:" prefix in every chat. Other senders are named only in
        // groups, and only when the username is non-blank and not "User". For example, sender
        // "member1" with text "Hi" gives "member1: Hi".
        latest.senderId == myId -> "You: $text"
        isGroup && latest.senderUsername.isNotBlank() && latest.senderUsername != "User" -> "${latest.senderUsername}: $text"
        else -> text
    }
}

/** Reads a check-in or pick-up event from a message, or null for any other content. */
fun floatingActivity(content: String): FloatingActivity? =
    SafetyEventMessage.parse(content)?.let {
        // pickup is false for every parsed type other than TYPE_PICKUP.
        FloatingActivity(pickup = it.type == SafetyEventMessage.TYPE_PICKUP, battery = it.battery)
    }

/** A check-in event carrying the battery level; values outside 0..100 are left out. */
fun floatingCheckInText(battery: Int): String =
    SafetyEventMessage(
        type = SafetyEventMessage.TYPE_CHECK_IN,
        battery = battery.takeIf { it in 0..100 },
    ).encode()

/** A pick-up request event, stamped when read. */
val floatingPickUpText: String
    get() = SafetyEventMessage(type = SafetyEventMessage.TYPE_PICKUP).encode()

/** Header status line: the member count hint for groups, or the partner's battery and freshness. */
fun systemChatStatusText(isGroup: Boolean, location: LocationDto?): String {
    // Groups return before location is examined, so they show "Group chat" even when a location is
    // given.
    if (isGroup) return "Group chat"
    location ?: return "Location not shared"
    val status = BubbleSafetyStatus.from(location.batteryLevel, location.isCharging, location.updatedAt)
    // The charging bolt is added only alongside a known percent. A null percent drops the whole
    // battery part, even while charging.
    val battery = status.batteryPercent?.let { "🔋 $it%${if (status.charging) " ⚡" else ""}" }
    // A null freshness leaves the location part out.
    val fresh = when (status.locationFresh) {
        true -> "📍 Live"
        false -> "📍 Last seen earlier"
        null -> null
    }
    // Present parts are joined with a bullet. For example, fresh true, 80% and not charging give
    // "📍 Live • 🔋 80%". When both parts are null the string is empty and "Location shared" is
    // used.
    return listOfNotNull(fresh, battery).joinToString(" • ").ifBlank { "Location shared" }
}

@Composable
private fun FloatingAvatar(name: String, avatarUrl: String?, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(cobalt.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // A null or blank URL shows the name's first character upper-cased. An empty name shows no
        // letter.
        if (avatarUrl.isNullOrBlank()) {
            Text(name.take(1).uppercase(), color = cobalt, fontWeight = FontWeight.Bold)
        } else {
            // The image fills the Box, which is clipped to a circle before drawing, so the picture
            // appears round.
            AsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun UnreadBadge(count: Int) {
    // Zero or negative counts draw nothing, so callers can pass raw sums.
    if (count <= 0) return
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(coral)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 show as "99+" to keep the badge narrow.
        Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SelectorRow(
    row: FloatingSelectorRow,
    selected: Boolean,
    onClick: () -> Unit,
    onCloseConversation: () -> Unit,
) {
    // Modifier order matters here. clip comes before background and clickable, keeping the fill
    // and ripple inside the rounded shape. padding comes after clickable, so the padded area is
    // tappable. The test tag carries the target id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) cobalt.copy(alpha = 0.08f) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("floating-selector-row-${row.target.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FloatingAvatar(row.target.name, row.target.avatarUrl, 40.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text(row.target.name, color = obsidian, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(row.preview, color = slate, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        UnreadBadge(row.unread)
        // Close is its own button inside the clickable row. Its taps call onCloseConversation
        // rather than onClick.
        TextButton(onClick = onCloseConversation) { Text("Close", color = slate) }
    }
}

/** Full-screen list of the floating conversations; picking one opens it. */
@Composable
fun FloatingConversationSelector(
    rows: List<FloatingSelectorRow>,
    selectedId: String?,
    onChoose: (String) -> Unit,
    onCloseConversation: (String) -> Unit,
    onMinimise: () -> Unit,
) {
    // The item builder is rebuilt only when rows, the selection or a callback changes. A null
    // selectedId is passed on as an empty string.
    val itemContent = remember(rows, selectedId, onChoose, onCloseConversation) {
        FloatingSelectorItemContent(rows, selectedId.orEmpty(), onChoose, onCloseConversation)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = alabaster) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Chats", modifier = Modifier.weight(1f), color = obsidian, style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = onMinimise) { Text("Minimise") }
            }
            // keyOf is rebuilt for each new rows list. When it returns null for an index, that
            // index becomes the item key.
            val keyOf = remember(rows) { FloatingSelectorKeyLambda({ (it as FloatingSelectorRow).target.id }, rows) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = rows.size,
                    key = { index -> keyOf(index) ?: index },
                    contentType = FloatingSelectorContentTypeLambda(FloatingSelectorNullKey, rows),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/** One message in the floating chat: safety events, calls and SOS audio get their own cards. */
@Composable
fun FloatingMessagesBubbleContent(
    isSentByMe: Boolean,
    activity: FloatingActivity?,
    sosTrusted: Boolean,
    groupSender: String?,
    item: MessageEntity,
    myUserId: String,
    timeStr: String,
    cardDensity: CardDensity,
    call: CallLog?,
    display: SosAudioDisplay,
) {
    // Density changes only the inner padding: 12, 8 or 6 dp.
    val padding = when (cardDensity) {
        CardDensity.REGULAR -> 12.dp
        CardDensity.COMPACT -> 8.dp
        CardDensity.TIGHT -> 6.dp
    }
    // Order sets precedence: trusted SOS audio is coral even when sent by me, then safety
    // activities are green, then my messages are cobalt, and everything else is white.
    val container = when {
        sosTrusted -> coral.copy(alpha = 0.15f)
        activity != null -> emerald.copy(alpha = 0.12f)
        isSentByMe -> cobalt
        else -> Color.White
    }
    // White text is used only on the plain cobalt fill. Every tinted or white container gets
    // obsidian text.
    val content = if (isSentByMe && activity == null && !sosTrusted) Color.White else obsidian
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = if (isSentByMe) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(16.dp),
            color = container,
            contentColor = content,
        ) {
            Column(modifier = Modifier.padding(padding)) {
                groupSender?.let { Text(it, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                // The parse is remembered per content string, so recomposition does not parse the
                // same message again.
                val event = remember(item.content) { SafetyEventMessage.parse(item.content) }
                when {
                    // A safety event beats a call log, which beats trusted SOS audio. Anything
                    // else goes through bubbleMessageText with the display mode.
                    event != null -> SafetyEventCard(event)
                    call != null -> CallLogCard(call)
                    display == SosAudioDisplay.TRUSTED -> SosAudioCard(item.content)
                    else -> Text(bubbleMessageText(item.content, display))
                }
                // The delivery status is appended only to my messages whose senderId also matches
                // myUserId. The footer uses the content colour at 70% alpha.
                Text(
                    text = if (isSentByMe && item.senderId == myUserId) "$timeStr · ${item.status}" else timeStr,
                    fontSize = 10.sp,
                    color = content.copy(alpha = 0.7f),
                )
            }
        }
    }
}

@Composable
private fun FloatingComposer(onSend: (String) -> Unit, modifier: Modifier = Modifier) {
    // rememberSaveable keeps the draft across recreation.
    var text by rememberSaveable { mutableStateOf("") }
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f).testTag("floating-chat-input"),
            placeholder = { Text("Message") },
            maxLines = 4,
        )
        // The text is trimmed before sending, and whitespace-only input does nothing. The field is
        // cleared only after a send, so ignored input stays in the box.
        TextButton(
            onClick = {
                val message = text.trim()
                if (message.isNotEmpty()) {
                    onSend(message)
                    text = ""
                }
            },
            modifier = Modifier.testTag("floating-chat-send"),
        ) { Text("Send") }
    }
}

/**
 * The floating chat drawn by FloatingBubbleService: a small capsule while collapsed, the whole
 * conversation while expanded.
 */
@Composable
fun SystemFloatingChat(
    target: FloatingChatTarget,
    myId: String,
    messages: List<MessageEntity>,
    expanded: Boolean,
    dragging: Boolean,
    loaded: Boolean,
    unread: Int,
    preview: BubbleMessagePreview?,
    otherCount: Int,
    otherUnread: Int,
    statusText: String,
    shouldWakeServer: Boolean,
    location: LocationDto?,
    refreshStatus: SharedMapViewModel.RefreshStatus,
    onExpand: () -> Unit,
    onMinimise: () -> Unit,
    onClose: () -> Unit,
    onOpenSelector: () -> Unit,
    onSend: (String) -> Unit,
    onQuickAction: (String) -> Unit,
    onCall: () -> Unit,
    keyboardInset: Dp,
) {
    // When collapsed, only the capsule is drawn and the function returns early. Nothing below is
    // composed, including the list state and scroll effect, so they start fresh on each expand.
    if (!expanded) {
        Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp)) {
            // Clicks are disabled during a drag, so ending a drag does not also expand the chat.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .border(1.dp, obsidian.copy(alpha = 0.08f), RoundedCornerShape(50))
                    .clickable(enabled = !dragging, onClick = onExpand)
                    .padding(6.dp)
                    .testTag("floating-chat-capsule"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FloatingAvatar(target.name, target.avatarUrl, 44.dp)
                // The preview line shows only when a preview exists and this chat has unread
                // messages.
                val line = preview?.let { formatBubblePreviewHeader(target.name, target.isGroup, it.senderLabel) + ": " + it.text }
                if (line != null && unread > 0) {
                    Text(line, modifier = Modifier.widthIn(max = 180.dp), color = obsidian, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                }
                // The badge adds this chat's unread count to the other chats' count. "+N" shows
                // how many other conversations are open.
                UnreadBadge(unread + otherUnread)
                if (otherCount > 0) Text("+$otherCount", color = slate, fontSize = 12.sp)
            }
        }
        return
    }
    // The device-locale short time format is remembered, so it is not rebuilt on every
    // recomposition.
    val timeFormat = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val itemContent = remember(messages, myId, target) {
        FloatingMessagesItemContent(messages, myId, target, timeFormat, CardDensity.COMPACT)
    }
    val listState = rememberLazyListState()
    // The effect is keyed on size alone. Adding or removing a message jumps to the last item, but
    // a change that keeps the size does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = alabaster) {
        // Bottom padding equal to keyboardInset lifts the composer above the keyboard.
        Column(modifier = Modifier.fillMaxSize().padding(bottom = keyboardInset)) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FloatingAvatar(target.name, target.avatarUrl, 36.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(target.name, color = obsidian, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // For one-to-one chats an OFFLINE refresh status replaces the caller's status
                    // text. Groups always show statusText.
                    val status = if (!target.isGroup && refreshStatus == SharedMapViewModel.RefreshStatus.OFFLINE) "Offline" else statusText
                    Text(status, color = slate, fontSize = 12.sp, maxLines = 1)
                }
                // The Chats button appears only when other conversations exist.
                if (otherCount > 0) {
                    TextButton(onClick = onOpenSelector) { Text("Chats") }
                }
                TextButton(onClick = onCall) { Text("Call") }
                TextButton(onClick = onMinimise) { Text("—") }
                TextButton(onClick = onClose) { Text("✕") }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only when the messages are not loaded and a server wake is
                // expected. If they are not loaded and no wake is expected, the list draws
                // whatever messages it has, possibly none.
                if (!loaded && shouldWakeServer) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    ) {
                        // Message ids serve as keys, so they must be unique within the list, or
                        // LazyColumn throws.
                        items(count = messages.size, key = { messages[it].id }) { index ->
                            with(itemContent) { invoke(index) }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Quick actions pass only the event type; onQuickAction builds and sends the
                // message.
                TextButton(onClick = { onQuickAction(SafetyEventMessage.TYPE_CHECK_IN) }) { Text("Check in") }
                TextButton(onClick = { onQuickAction(SafetyEventMessage.TYPE_PICKUP) }) { Text("Pick up") }
                Spacer(Modifier.weight(1f))
                // The pin appears whenever a location is present, whatever its freshness.
                location?.let { Text("📍", modifier = Modifier.align(Alignment.CenterVertically)) }
            }
            FloatingComposer(onSend = onSend, modifier = Modifier.padding(8.dp))
        }
    }
}

/** The conversation inside a system bubble (BubbleChatActivity). */
@Composable
fun BubbleChat(
    messages: List<MessageEntity>,
    currentUserId: String,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val timeFormat = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val listState = rememberLazyListState()
    // As in the floating chat, the list jumps to the newest message whenever the count changes.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }
    Column(modifier = modifier) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("bubble-chat-messages"),
        ) {
            items(count = messages.size, key = { messages[it].id }) { index ->
                val item = messages[index]
                // The call parse and SOS display are remembered per message. The display is also
                // keyed on serverId, so it is recomputed when the server id arrives.
                val call = remember(item.content) { CallLog.parse(item.content) }
                val display = remember(item.content, item.serverId) { item.sosAudioDisplay() }
                // groupSender is always null here, so bubbles never show a sender line. Density is
                // fixed to COMPACT.
                FloatingMessagesBubbleContent(
                    isSentByMe = item.senderId == currentUserId,
                    activity = remember(item.content) { floatingActivity(item.content) },
                    sosTrusted = display == SosAudioDisplay.TRUSTED,
                    groupSender = null,
                    item = item,
                    myUserId = currentUserId,
                    timeStr = timeFormat.format(java.util.Date(item.timestamp)),
                    cardDensity = CardDensity.COMPACT,
                    call = call,
                    display = display,
                )
            }
        }
        FloatingComposer(onSend = onSend)
    }
}
