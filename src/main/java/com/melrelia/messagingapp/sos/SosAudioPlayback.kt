package com.melrelia.messagingapp.sos

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.utils.SessionManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Plays one SOS voice note at a time and exposes its progress as [state].
 *
 * Every start and every resume re-checks that the account that started the
 * note is still signed in; once it is not, playback is stopped.
 */
object SosAudioPlayback {

    enum class Phase { IDLE, LOADING, PLAYING, PAUSED, FAILED }

    data class State(
        val key: String? = null,
        val phase: Phase = Phase.IDLE,
        val positionMs: Int = 0,
        val durationMs: Int = 0,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Lazy, so no scope exists until the first playback. Main.immediate keeps all launched work,
     * player listeners and state changes on the main thread.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    private var player: MediaPlayer? = null
    private var job: Job? = null
    private var ticker: Job? = null
    /** The account that started the current playback; cleared on stop. */
    private var owner: String? = null

    /** Identity for one note, derived from its owner and a hash of its content. */
    fun key(owner: String, content: String): String =
        owner + ":" + MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(24)

    fun toggle(context: Context, owner: String, key: String, content: String) {
        val current = _state.value
        if (current.key == key) {
            when (current.phase) {
                Phase.PLAYING -> { player?.pause(); ticker?.cancel(); publish(Phase.PAUSED); return }
                Phase.PAUSED -> if (signedIn(context, owner)) {
                    player?.start(); publish(Phase.PLAYING); tick(context); return
                }
                Phase.LOADING -> return // ignore replays while preparing
                // An idle or failed note, or a paused one whose owner signed out, starts over.
                else -> Unit
            }
        }
        // Any other note's load and player are released first, so only one note is ever held.
        stop()
        if (!signedIn(context, owner)) return
        val message = SosAudioMessage.parse(content)?.takeIf { it.status == "ready" }
            ?: run { _state.value = State(key, Phase.FAILED); return }
        this.owner = owner
        val app = context.applicationContext
        // The message's own duration is shown until the player reports one.
        _state.value = State(key, Phase.LOADING, durationMs = message.durationSeconds * 1000)
        job = scope.launch {
            try {
                // The cache file is written off the main thread.
                val file = withContext(Dispatchers.IO) { cachedFile(app, owner, content, message) }
                // The note or the session may have changed during the load, so
                // both are re-checked before anything becomes audible.
                if (_state.value.key != key) return@launch
                if (!signedIn(app, owner)) { stop(key); return@launch }
                val mp = MediaPlayer()
                player = mp
                mp.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                )
                mp.setDataSource(file.absolutePath)
                mp.prepare() // synchronous; the file is local
                mp.setOnCompletionListener { done ->
                    ticker?.cancel()
                    done.seekTo(0) // rewind so tap-to-play replays from the start
                    publish(Phase.PAUSED, positionMs = 0)
                }
                // Returning true marks the error as handled, so the completion listener does not
                // also fire.
                mp.setOnErrorListener { _, _, _ -> fail(key); true }
                mp.start()
                publish(Phase.PLAYING)
                tick(app)
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than be reported as a failure.
                throw e
            } catch (e: Exception) {
                // Any load, prepare or start error ends in FAILED for this note only.
                fail(key)
            }
        }
    }

    /** Release any player and reset the state; when [key] is given, only if it is the current note. */
    fun stop(key: String? = null) {
        if (key != null && _state.value.key != key) return
        // The load and the ticker are cancelled before the player is released.
        job?.cancel(); job = null
        ticker?.cancel(); ticker = null
        // stop() throws in some player states, for example before prepare; release() must still
        // run.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        owner = null
        // A load still in flight sees the cleared key and returns before it creates a player.
        _state.value = State()
    }

    private fun fail(key: String) {
        // A late error from a note that was already replaced must not clear the newer one.
        if (_state.value.key != key) return
        stop()
        // This is set after stop(), so the failed key survives the reset.
        _state.value = State(key, Phase.FAILED)
    }

    private fun publish(phase: Phase, positionMs: Int? = null) {
        val mp = player
        _state.value = _state.value.copy(
            phase = phase,
            positionMs = positionMs ?: runCatching { mp?.currentPosition }.getOrNull() ?: 0,
            durationMs = runCatching { mp?.duration?.takeIf { it > 0 } }.getOrNull() ?: _state.value.durationMs,
        )
    }

    /**
     * Publishes the position every 100 ms while playing. Each tick also
     * re-checks the session and stops playback once the owner is no longer
     * signed in.
     */
    private fun tick(context: Context) {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                val owner = this@SosAudioPlayback.owner
                // stop() also cancels this ticker, so the loop ends without another publish.
                if (owner == null || !signedIn(context, owner)) { stop(); return@launch }
                publish(Phase.PLAYING)
                delay(100)
            }
        }
    }

    /** True when [owner] is still the device's signed-in account. */
    private fun signedIn(context: Context, owner: String): Boolean =
        SessionManager.getUserId(context) == owner

    /** Writes the note's audio to a per-account cache file named by the content hash. */
    internal fun cachedFile(context: Context, owner: String, content: String, message: SosAudioMessage): File {
        val dir = File(context.cacheDir, "sos_audio/${CryptoManager.aliasFor(owner)}").apply { mkdirs() }
        // The cache directory is purged on every open.
        SosAudioCache.purge(dir)
        // The full 64-character digest names the file; key() keeps only 24 of those characters.
        val file = File(dir, MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } + ".m4a")
        // An existing file is reused, so audioBytes() runs only on a cache miss.
        if (!file.exists()) file.writeBytes(message.audioBytes())
        // Touched on every use, so a cache hit counts as recent.
        file.setLastModified(System.currentTimeMillis())
        return file
    }
}
