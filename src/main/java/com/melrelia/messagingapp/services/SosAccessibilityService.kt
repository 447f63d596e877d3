package com.melrelia.messagingapp.services

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.melrelia.messagingapp.sos.SosSender

/**
 * The hardware SOS shortcut: Volume Down pressed four times within a few seconds sends an SOS,
 * even while the phone is locked. The key presses still reach the system.
 */
class SosAccessibilityService : AccessibilityService() {

    private val presses = ArrayDeque<Long>()

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val now = event.eventTime
            presses.addLast(now)
            while (presses.isNotEmpty() && now - presses.first() > WINDOW_MS) presses.removeFirst()
            if (presses.size >= PRESSES) {
                presses.clear()
                SosSender.trigger(this, "hardware")
                runCatching { SosSender.openScreen(this) }
            }
        }
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val PRESSES = 4
        private const val WINDOW_MS = 3_000L

        /** The connected service, or null while the shortcut is switched off. */
        @Volatile
        var instance: SosAccessibilityService? = null
            private set
    }
}
