/*
 * Checks that signing in makes the app publish a chat key that matches its own private key. The
 * phone is launched as a chat notification would launch it. The peer then polls the server for the
 * phone's public key until one appears. Text sealed with that key must open with the phone's
 * CryptoManager.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.crypto.HybridMessageCrypto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatKeyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @Test
    fun signingInPublishesThePhonesChatKey() {
        val phone = TestAccounts.register("phone")
        val peer = TestAccounts.register("peer")
        ChatHost.launch(phone, chatWith = peer.userId)
        var published: String? = null
        // Publishing runs in the background after sign-in, so the key is fetched again on each
        // poll until the server returns one.
        compose.waitUntil(15_000) {
            published = runBlocking { TestAccounts.api.getPublicKey(TestAccounts.bearer(peer), phone.userId!!).body()?.publicKey }
            published != null
        }
        // Whatever is sealed with the published key opens only with the phone's own key.
        val sealed = HybridMessageCrypto.encrypt("key check", published!!)
        // Decrypting with the phone's own key is the proof: a key that merely looked valid would
        // not round-trip the text.
        assertEquals("key check", com.melrelia.messagingapp.crypto.CryptoManager(phone.userId!!).decryptMessage(sealed))
    }
}
