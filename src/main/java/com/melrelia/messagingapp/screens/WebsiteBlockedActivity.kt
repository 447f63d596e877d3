/*
 * Shows a full-screen notice for a blocked website, feeding the block_id extra and a resume
 * counter into WebsiteBlockedContent as Compose state. A new intent swaps in its block_id without
 * recreating the screen, and the safety action returns to MainActivity and closes this screen.
 */
package com.melrelia.messagingapp.screens

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme

class WebsiteBlockedActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it in onCreate or onNewIntent recomposes the content; null when
     * the intent has no block_id extra.
     */
    private var blockId by mutableStateOf<String?>(null)
    private var resumed by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        blockId = intent.getStringExtra("block_id")
        setContent {
            MessagingAppTheme {
                WebsiteBlockedContent(domain = blockId, value = resumed, onSafety = ::backToSafety)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed++    // bumped on every resume so the content can react to it
    }

    // Show the newest blocked event when this screen is reused.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest intent instead of the one that started
        // the activity.
        setIntent(intent)
        blockId = intent.getStringExtra("block_id")
    }

    private fun backToSafety() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes activities
        // above it rather than stacking a new copy; finish then removes this screen as well.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
