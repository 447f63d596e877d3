package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrelia.messagingapp.components.SafetyEventMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class ChatExtrasTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    private val peer = ChatPeer(accounts.second).also { it.publishKey() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    private fun nextText(): String = peer.decrypt(
        peer.await("message:new") { it.optString("sender_id") == phone.userId }.getString("content"),
    ).also { peer.received.removeIf { it.first == "message:new" } }

    @Test
    fun aCheckInTravelsAsASafetyEventAndShowsAsACard() {
        ChatHost.openConversation(compose, phone, peer.name, via = peer.id)
        compose.onNodeWithText("Check in").performClick()

        val event = SafetyEventMessage.parse(nextText())
        assertEquals(SafetyEventMessage.TYPE_CHECK_IN, event?.type)
        compose.waitForText("📍 Safety Check-in")

        peer.send(phone.userId!!, SafetyEventMessage(SafetyEventMessage.TYPE_PICKUP, 35.2117, -80.8309, 40).encode())
        compose.waitForText("🚗 Pick-up Requested")
        compose.waitForText("🚗 Requesting pick up (40% battery) · 35.2117, -80.8309")
    }
}
