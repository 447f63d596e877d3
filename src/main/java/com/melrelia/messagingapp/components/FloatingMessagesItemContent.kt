package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.melrelia.messagingapp.calls.CallLog
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.sos.SosAudioDisplay
import com.melrelia.messagingapp.sos.rememberSosAudioDisplay

import java.text.DateFormat
import java.util.Date

/**
 * Body of one message row in the floating messages list.
 *
 * Formats the timestamp, parses activity and call content once per message, resolves how an SOS
 * audio note may be shown, and hands everything to [FloatingMessagesBubbleContent].
 */
internal class FloatingMessagesItemContent(
    private val items: List<MessageEntity>,
    private val myUserId: String,
    private val target: FloatingChatTarget,
    private val timeFormat: DateFormat,
    private val cardDensity: CardDensity,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {

        val item = items[index]
        val isSentByMe = item.senderId == myUserId
        // Keyed only on the timestamp, so the string is formatted again only when the timestamp
        // changes.
        val timeStr = remember(item.timestamp) {
            timeFormat.format(Date(item.timestamp))
        }

        // Parsing is keyed on the content, so recomposition reuses the result until the message
        // text changes.
        val activity = remember(item.content) { floatingActivity(item.content) }
        val call = remember(item.content) { CallLog.parse(item.content) }

        // A non-null groupId marks the message as a group message.
        val display = rememberSosAudioDisplay(
            item.content,
            myUserId,
            item.senderId,
            item.groupId != null,
            item.serverId,
        )
        // Only the TRUSTED display result counts as trusted; every other value leaves this false.
        val sosTrusted = display == SosAudioDisplay.TRUSTED

        // Sender names are shown only on other members' messages in group threads, skipping
        // blank names and the generic "User".
        val groupSender = item.senderUsername
            .takeIf {
                target.isGroup &&
                        !isSentByMe &&
                        it.isNotBlank() &&
                        it != "User"
            }

        // The box fills the full row width before the bubble content is laid out.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            FloatingMessagesBubbleContent(
                isSentByMe = isSentByMe,
                activity = activity,
                sosTrusted = sosTrusted,
                groupSender = groupSender,
                item = item,
                myUserId = myUserId,
                timeStr = timeStr,
                cardDensity = cardDensity,
                call = call,
                display = display,
            )
        }
    }
}
