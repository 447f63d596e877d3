/*
 * Hosts a single direct-message conversation in its own activity, using the target user id and
 * optional display name passed in the launching intent. onCreate first checks the intent and the
 * stored session, then builds the repository, a Retrofit API client and a ChatViewModel for that
 * user, connects the socket, and only then sets the Compose content. The screen observes the view
 * model's message list. The quick-reply chips and the chat's send action both write straight to
 * the repository, passing the socket that exists at the moment of sending.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.components.BubbleChat
import com.melrelia.messagingapp.components.BubbleQuickReplies
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BubbleChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bubbleUserId = intent.getStringExtra("bubble_user_id")
        val context: Context = this
        val session = SessionManager.getSession(context)
        // Without a target id or a logged-in session there is no one to show or to send as, so the
        // activity closes before building anything. A blank id such as " " counts as missing.
        if (bubbleUserId.isNullOrBlank() || session == null) {
            finish()
            return
        }
        // Falls back to "Chat" only when the extra is absent, so an empty string is kept as given.
        val name = intent.getStringExtra("bubble_username") ?: "Chat"
        val repository = ChatRepository.get(context, session.userId)
        val api = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
        // ViewModelProvider hands back the existing ChatViewModel when the activity is recreated,
        // so these factory arguments take effect only on first creation.
        val vm = ViewModelProvider(
            this,
            ChatViewModel.Factory(
                repository = repository,
                api = api,
                token = session.token,
                targetId = bubbleUserId,
                isGroup = false,
                username = name
            )
        ).get(ChatViewModel::class.java)
        // Connect runs on every onCreate. The send handlers below call SocketManager.getSocket()
        // inside each click instead of capturing it here, so they use whichever socket exists when
        // tapped.
        SocketManager.connect(session.token, session.userId, context)
        setContent {
            MessagingAppTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = alabaster) {
                    // collectAsState recomposes the list each time the view model emits a new
                    // message list.
                    val messages by vm.messages.collectAsState()
                    Column(
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(text = name, color = obsidian, fontWeight = FontWeight.Bold)
                        Row(
                            modifier = Modifier
                                .horizontalScroll(rememberScrollState())
                                .testTag("bubble-activity-quick-replies"),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each default reply is sent unchanged to the same target as a
                            // one-to-one message, with no confirmation step.
                            BubbleQuickReplies.defaults.forEach { reply ->
                                SuggestionChip(
                                    onClick = { repository.send(reply, bubbleUserId, isGroup = false, socket = SocketManager.getSocket()) },
                                    label = { Text(reply, maxLines = 1) }
                                )
                            }
                        }
                        // weight(1f) gives the chat all the height left below the name and the
                        // chip row.
                        BubbleChat(
                            messages = messages,
                            currentUserId = session.userId,
                            onSend = { text -> repository.send(text, bubbleUserId, isGroup = false, socket = SocketManager.getSocket()) },
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}
