/*
 * Reports the stages of sending one chat message as stage and details events. failure condenses a
 * throwable into at most four cause-chain class names and five stack frames. android writes each
 * event to Logcat, tagged with the message's local id.
 */
package com.melrelia.messagingapp.crypto

import android.util.Log

fun interface ChatSendTrace {
    fun event(stage: String, details: String)

    fun failure(stage: String, error: Throwable) {
        val exceptions = generateSequence(error) { it.cause }
            .take(4)
            .joinToString(",") { it::class.java.simpleName }
        val frames = error.stackTrace
            .take(5)
            .joinToString(">") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        event("$stage.failed", "exception=$exceptions frames=$frames")
    }

    companion object {
        /**
         * Discards every event.
         */
        val NONE = ChatSendTrace { _, _ -> }
        fun android(localId: String): ChatSendTrace = ChatSendTrace { stage, details ->
            Log.i("ChatSend", "local_id=$localId stage=$stage $details")
        }
    }
}
