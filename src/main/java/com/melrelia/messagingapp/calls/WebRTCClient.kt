/*
 * Runs the media side of an Android WebRTC call. It builds one PeerConnectionFactory, a local
 * audio track, an optional camera track and one PeerConnection per remote peer id: a single peer,
 * or several in mesh mode. Offers, answers and ICE candidates go out through the signal callback
 * and come in through receiveOffer, receiveAnswer and receiveCandidate. WebRTC callbacks from
 * library threads are reposted to the main thread by onMain, which drops them once the client is
 * closed or the authorization is invalid. initialize must run first on the main thread, and close
 * releases everything and restores the saved audio mode and speaker routing.
 */
package com.melrelia.messagingapp.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * signal gets an event name and a JSON payload. In mesh mode initialize creates no peer, so peers
 * appear only through addPeer, createOffer, receiveOffer or receiveCandidate.
 */
class WebRTCClient(
    context: Context,
    private val peerId: String,
    private val video: Boolean,
    private val authorization: CallMediaAuthorization,
    private val signal: (String, JSONObject) -> Unit,
    private val onConnected: () -> Unit,
    private val onError: (String) -> Unit,
    private val onFrontCamera: (Boolean) -> Unit,
    private val mesh: Boolean = false,
    private val iceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
    ),
    private val onReconnecting: () -> Unit = {}
) {
    companion object {
        /**
         * Process-wide flag, guarded by the synchronized initializer, so
         * PeerConnectionFactory.initialize runs once per process however many clients are built.
         */
        private var initialized = false

        @Synchronized
        private fun initializeFactory(context: Context) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
                )
                initialized = true
            }
        }
    }

    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    // Keyed by remote peer id; each entry owns its PeerConnection, negotiation flags and queued
    // candidates.
    private val peers = mutableMapOf<String, Peer>()
    // Records which track feeds each attached view, so the view can be rewired when a remote track
    // arrives or cleared when its peer is removed.
    private val renderers = mutableMapOf<SurfaceViewRenderer, RendererBinding>()
    private val audioManager = app.getSystemService(AudioManager::class.java)

    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var audioModule: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var localVideo: VideoTrack? = null
    // Stays null until initialize saves the mode; close uses null to mean there is no audio state
    // to restore.
    private var oldAudioMode: Int? = null
    private var oldSpeaker = false
    // Transient voice focus. Only a permanent AUDIOFOCUS_LOSS is reported as an error; transient
    // losses are ignored.
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener({ change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                onMain { onError("Audio is in use by another call.") }
            }
        }, handler)
        .build()
    private var frontCamera = true

    // Volatile because close can be called off the main thread, where it is read before close
    // reposts itself.
    @Volatile
    private var closed = false

    // Returns a copy, so later changes to peers don't show through it.
    val peerIds: Set<String> get() = peers.keys.toSet()

    // Every check throws IllegalStateException before any resource is created: wrong thread,
    // authorization not matching this peer or lacking video for a video call, reuse after init or
    // close, or a missing permission.
    fun initialize() {
        check(Looper.myLooper() == Looper.getMainLooper())
        check(
            authorization.isValid && authorization.peerId == peerId && (!video || authorization.videoAllowed)
        ) { "Call media has not been authorized" }
        check(!closed && factory == null) { "Call media is already initialized or closed" }
        check(ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        check(!video || ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        // Any failure from here on releases whatever was already built and rethrows. Because close
        // sets closed, this client can't be initialized again.
        try {
            initializeFactory(app)
            egl = EglBase.create()
            audioModule = JavaAudioDeviceModule.builder(app).createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioModule)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
                .createPeerConnectionFactory()
            // The mode is saved before focus is requested, so if focus is refused close still sees
            // a saved mode and restores it.
            oldAudioMode = audioManager.mode
            oldSpeaker = audioManager.isSpeakerphoneOn
            check(audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Audio focus unavailable" }
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Video calls start on the speaker and audio-only calls on the earpiece.
            audioManager.isSpeakerphoneOn = video
            audioSource = factory!!.createAudioSource(MediaConstraints())
            audioTrack = factory!!.createAudioTrack("audio", audioSource)
            if (video) startCamera()
            if (!mesh) addPeer(peerId)
        } catch (exception: Exception) {
            close()
            throw exception
        }
    }

    // Uses Camera2 when supported and takes the first front-facing camera, else the first camera.
    // With no camera it throws, which lands in initialize's catch.
    private fun startCamera() {
        val enumerator: CameraEnumerator =
            if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(false)
        val cameraId = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: error("No camera is available")
        // Drives mirroring of local renderers and the onFrontCamera report.
        frontCamera = enumerator.isFrontFacing(cameraId)
        capturer = checkNotNull(enumerator.createCapturer(cameraId, object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraOpening(cameraName: String) = Unit
            override fun onCameraError(error: String) {
                onMain { onError("Camera unavailable: $error") }
            }
            override fun onCameraDisconnected() {
                onMain { onError("Camera disconnected.") }
            }
            override fun onCameraFreezed(error: String) {
                onMain { onError("Camera stopped responding.") }
            }
            override fun onCameraClosed() = Unit
            override fun onFirstFrameAvailable() = Unit
        }))
        videoSource = factory!!.createVideoSource(false)
        textureHelper = SurfaceTextureHelper.create("CallCapture", egl!!.eglBaseContext)
        // The capturer must be initialized with the texture helper before startCapture; its frames
        // flow into videoSource through the capturer observer.
        capturer!!.initialize(textureHelper, app, videoSource!!.capturerObserver)
        localVideo = factory!!.createVideoTrack("video", videoSource)
        // 640x480 at 24 fps; setCameraEnabled restarts capture with the same format.
        capturer!!.startCapture(640, 480, 24)
        onFrontCamera(frontCamera)
    }

    // A known id, a closed client or an invalid authorization make this a silent no-op. factory is
    // dereferenced without a null check, so it requires initialize to have run.
    fun addPeer(peer: String) {
        if (peers.containsKey(peer) || closed || !authorization.isValid) return
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val connection = checkNotNull(factory!!.createPeerConnection(configuration, observer(peer)))
        peers[peer] = Peer(connection)
        // Audio and video share the stream id "call-media", so the remote side groups them into
        // one stream.
        connection.addTrack(audioTrack, listOf("call-media"))
        if (video) connection.addTrack(localVideo, listOf("call-media"))
    }

    // Remote views bound to this peer are cleared but stay attached. If the same id comes back,
    // remoteTrack rebinds them.
    fun removePeer(peer: String) {
        val removed = peers.remove(peer) ?: return
        val affected = renderers.filterValues { !it.local && it.peer == peer }
        affected.forEach { (renderer, binding) ->
            binding.track?.removeSink(renderer)
            binding.track = null
            renderer.clearImage()
        }
        // The entry is already gone from peers, so callbacks still queued for this connection find
        // no entry.
        removed.connection.close()
        removed.connection.dispose()
    }

    // The offer is only sent after setLocalDescription succeeds, as "call:offer" with field
    // "offerSDP".
    fun createOffer(peer: String = peerId) {
        if (closed || !authorization.isValid) return
        addPeer(peer)
        val entry = peers[peer] ?: return
        entry.connection?.createOffer(sdpObserver(onCreate = { description ->
            setLocalAndSend(peer, description, "call:offer", "offerSDP")
        }), MediaConstraints())
    }

    // offerReceived is set before the async work starts, so any second offer for the same peer is
    // ignored even if its SDP differs. The answer is created only once the remote offer is
    // applied.
    fun receiveOffer(sdp: String, peer: String = peerId) {
        if (closed || !authorization.isValid) return
        addPeer(peer)
        val entry = peers[peer] ?: return
        if (entry.offerReceived) return
        entry.offerReceived = true
        setRemote(peer, SessionDescription(SessionDescription.Type.OFFER, sdp)) {
            entry.connection.createAnswer(sdpObserver(onCreate = { description ->
                setLocalAndSend(peer, description, "call:answer", "answerSDP")
            }), MediaConstraints())
        }
    }

    // Needs an existing peer. It is ignored once a remote description has been applied, and
    // remoteSet only flips after that async step succeeds.
    fun receiveAnswer(sdp: String, peer: String = peerId) {
        if (closed || !authorization.isValid) return
        val entry = peers[peer] ?: return
        if (entry.remoteSet) return
        setRemote(peer, SessionDescription(SessionDescription.Type.ANSWER, sdp)) {}
    }

    // The peer is looked up again, so a peer removed while its description was being created sends
    // nothing.
    private fun setLocalAndSend(peer: String, description: SessionDescription, event: String, field: String) {
        val entry = peers[peer] ?: return
        entry.connection?.setLocalDescription(sdpObserver(onSet = {
            val type = description.type.canonicalForm()
            val payload = CallSignaling.descriptionMessage(peer, field, type, description.description)
            signal(event, payload)
        }), description)
    }

    // On success the peer is looked up again, since it may have been removed or replaced. The
    // entry is marked, queued candidates are applied in arrival order from a copy and the queue is
    // cleared, then ready runs.
    private fun setRemote(peer: String, description: SessionDescription, ready: () -> Unit) {
        val entry = peers[peer] ?: return
        entry.connection?.setRemoteDescription(sdpObserver(onSet = {
            val current = peers[peer] ?: return@sdpObserver
            current.remoteSet = true
            current.candidates.toList().forEach(current.connection::addIceCandidate)
            current.candidates.clear()
            ready()
        }), description)
    }

    // Can create the peer. The candidate may be a nested object or a bare string: a payload with
    // candidate "abc" becomes sdpMid null, sdpMLineIndex 0, sdp "abc". A missing, null or empty
    // candidate is ignored.
    fun receiveCandidate(payload: JSONObject, peer: String = peerId) {
        if (closed || !authorization.isValid) return
        addPeer(peer)
        val entry = peers[peer] ?: return
        val raw = payload.opt("candidate")
        if (raw == null || raw == JSONObject.NULL || raw == "") return
        val value = when (raw) {
            is JSONObject -> raw
            is String -> JSONObject().put("candidate", raw)
            else -> return
        }
        val sdp = value.optString("candidate").takeIf { it.isNotBlank() } ?: return
        val candidate = IceCandidate(
            value.optString("sdpMid").takeIf { it.isNotBlank() && it != "null" },
            value.optInt("sdpMLineIndex", 0),
            sdp
        )
        // Candidates arriving before the remote description are queued, up to a bound.
        if (entry.remoteSet) entry.connection.addIceCandidate(candidate)
        else if (entry.candidates.size < 128) entry.candidates.add(candidate)
    }

    // One audio track is shared by every peer, so muting affects all connections without
    // renegotiation.
    fun setMuted(muted: Boolean) {
        if (!closed) audioTrack?.setEnabled(!muted)
    }

    // Reads the system routing, not a value kept by this client.
    fun isSpeakerEnabled(): Boolean = audioManager.isSpeakerphoneOn

    // Reads the routing back after setting it, so true means it actually took effect. A thrown
    // exception yields false.
    fun setSpeakerEnabled(enabled: Boolean): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || !authorization.isValid || audioTrack == null) return false
        return runCatching {
            audioManager.isSpeakerphoneOn = enabled
            audioManager.isSpeakerphoneOn == enabled
        }.getOrDefault(false)
    }

    // Returns false for audio-only or unauthorized calls, a revoked camera permission, no
    // capturer, or a capture call that throws. An interruption also restores the thread's
    // interrupt status.
    fun setCameraEnabled(enabled: Boolean): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || !authorization.isValid || !video || !authorization.videoAllowed) return false
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
        val activeCapturer = capturer ?: return false
        return try {
            if (enabled) {
                activeCapturer.startCapture(640, 480, 24)
            } else {
                activeCapturer.stopCapture()
            }
            localVideo?.setEnabled(enabled)
            true
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } catch (_: RuntimeException) {
            false
        }
    }

    // The switch result arrives on a camera thread and is applied on the main thread through
    // onMain. Only local views change their mirroring.
    fun switchCamera() {
        if (closed) return
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                onMain {
                    frontCamera = isFrontCamera
                    renderers.filterValues { it.local }.keys.forEach { it.setMirror(frontCamera) }
                    onFrontCamera(frontCamera)
                }
            }

            override fun onCameraSwitchError(error: String) {
                onMain { onError("Could not switch camera.") }
            }
        })
    }

    // Uses the shared EGL context, so it requires initialize. A local view is mirrored only for
    // the front camera and drawn as a media overlay. A remote view whose track hasn't arrived
    // binds to null until remoteTrack wires it.
    fun attachRenderer(renderer: SurfaceViewRenderer, local: Boolean, peer: String = peerId) {
        if (closed) return
        renderer.init(egl!!.eglBaseContext, null)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        renderer.setEnableHardwareScaler(true)
        renderer.setMirror(local && frontCamera)
        renderer.setZOrderMediaOverlay(local)
        val track = if (local) localVideo else peers[peer]?.remoteVideo
        renderers[renderer] = RendererBinding(local, peer, track)
        track?.addSink(renderer)
    }

    // The renderer is released, so it must be initialized again before reuse.
    fun detachRenderer(renderer: SurfaceViewRenderer) {
        val binding = renderers.remove(renderer) ?: return
        binding.track?.removeSink(renderer)
        renderer.release()
    }

    // Non-video tracks are ignored. The same track can be reported by both onAddTrack and onTrack;
    // the identity check skips the repeat, and every remote view for the peer moves to the new
    // track.
    private fun remoteTrack(peer: String, track: MediaStreamTrack?) {
        val entry = peers[peer] ?: return
        val video = track as? VideoTrack ?: return
        if (entry.remoteVideo === video) return
        entry.remoteVideo = video
        renderers.filterValues { !it.local && it.peer == peer }.forEach { (renderer, binding) ->
            binding.track?.removeSink(renderer)
            binding.track = video
            video.addSink(renderer)
        }
    }

    // Off the main thread it revokes the authorization at once, so onMain-gated callbacks stop,
    // then reposts itself. On the main thread it runs only once, and pending posted work is
    // discarded.
    fun close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            authorization.revoke()
            handler.post { close() }
            return
        }
        if (closed) return
        closed = true
        authorization.revoke()
        handler.removeCallbacksAndMessages(null)

        // Wraps each release step so one failing step doesn't skip the rest; runtime failures are
        // only logged.
        fun release(description: String, action: () -> Unit) {
            try {
                action()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (exception: RuntimeException) {
                Log.w("WebRTC", "Could not release $description", exception)
            }
        }

        // The maps are emptied before releasing, so nothing reached during teardown sees
        // half-released entries.
        val rendererSnapshot = renderers.toMap()
        renderers.clear()
        rendererSnapshot.forEach { (renderer, binding) ->
            release("renderer sink") { binding.track?.removeSink(renderer) }
            binding.track = null
            release("renderer") { renderer.release() }
        }
        val allPeers = peers.values.toList()
        peers.clear()
        allPeers.forEach {
            release("peer connection") { it.connection.close() }
            release("peer connection allocation") { it.connection.dispose() }
        }
        // Each field is nulled before its object is disposed. Capture stops before its texture
        // helper, tracks go before their sources, the factory goes after all connections and
        // tracks, and EGL goes last because renderers, texture helper and codec factories used its
        // context.
        val localCapturer = capturer
        capturer = null
        release("camera capture") { localCapturer?.stopCapture() }
        release("camera") { localCapturer?.dispose() }
        val localTextures = textureHelper
        textureHelper = null
        release("capture texture") { localTextures?.dispose() }
        val localTrack = localVideo
        localVideo = null
        release("local video track") { localTrack?.dispose() }
        val localAudio = audioTrack
        audioTrack = null
        release("audio track") { localAudio?.dispose() }
        val localVideoSource = videoSource
        videoSource = null
        release("video source") { localVideoSource?.dispose() }
        val localAudioSource = audioSource
        audioSource = null
        release("audio source") { localAudioSource?.dispose() }
        val localFactory = factory
        factory = null
        release("peer factory") { localFactory?.dispose() }
        val localAudioModule = audioModule
        audioModule = null
        release("audio device module") { localAudioModule?.release() }
        val localEgl = egl
        egl = null
        release("EGL") { localEgl?.release() }
        // Focus, mode and speaker are restored only if initialize got as far as saving the mode.
        val mode = oldAudioMode
        oldAudioMode = null
        if (mode != null) {
            release("audio focus") { audioManager.abandonAudioFocusRequest(focus) }
            release("audio mode") { audioManager.mode = mode }
            release("speaker routing") { audioManager.isSpeakerphoneOn = oldSpeaker }
        }
        oldSpeaker = false
    }

    // Checks before posting and again when the action runs, so work queued just before close or
    // revocation is dropped.
    private fun onMain(action: () -> Unit) {
        if (closed || !authorization.isValid) return
        handler.post { if (!closed && authorization.isValid) action() }
    }

    // Every result hops to the main thread. Failures report fixed messages, and the library's
    // error text is not passed on.
    private fun sdpObserver(onCreate: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) =
        object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                onMain { onCreate(description) }
            }
            override fun onSetSuccess() {
                onMain { onSet() }
            }
            override fun onCreateFailure(error: String) {
                onMain { onError("Could not negotiate the call.") }
            }
            override fun onSetFailure(error: String) {
                onMain { onError("Could not apply the remote call description.") }
            }
        }

    // One observer per peer, capturing that peer's id.
    private fun observer(peer: String) = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            onMain {
                // CONNECTED or COMPLETED fires onConnected once per peer. A later DISCONNECTED
                // resets the flag, so a recovery reports it again.
                if (state == PeerConnection.IceConnectionState.CONNECTED ||
                    state == PeerConnection.IceConnectionState.COMPLETED
                ) {
                    val entry = peers[peer] ?: return@onMain
                    if (!entry.connected) {
                        entry.connected = true
                        onConnected()
                    }
                }
                if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    peers[peer]?.connected = false
                    // Fires only when no peer is connected. With one peer, any disconnect triggers
                    // it.
                    if (peers.values.none { it.connected }) onReconnecting()
                }
                // With peers A and B in mesh, a failure of A removes A and the call continues; if
                // B then fails it is the last peer, so onError is raised.
                if (state == PeerConnection.IceConnectionState.FAILED && peers.containsKey(peer)) {
                    if (mesh && peers.size > 1) removePeer(peer)
                    else onError("Could not connect the call on this network.")
                }
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidate(candidate: IceCandidate) {
            onMain {
                // Uses the same field names that receiveCandidate parses.
                val payload = CallSignaling.envelope(peer).put(
                    "candidate",
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                )
                signal("call:ice_candidate", payload)
            }
        }
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        // onAddTrack and onTrack both route to remoteTrack, which ignores a repeated track.
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {
            onMain { remoteTrack(peer, receiver.track()) }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            onMain { remoteTrack(peer, transceiver.receiver.track()) }
        }
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            onMain {
                // Handled like an ICE failure. The containsKey check skips a peer that was already
                // removed.
                if (state == PeerConnection.PeerConnectionState.FAILED && peers.containsKey(peer)) {
                    if (mesh && peers.size > 1) removePeer(peer)
                    else onError("Call connection failed.")
                }
            }
        }
    }

    // track is mutable so the binding can be rewired or cleared in place.
    private data class RendererBinding(val local: Boolean, val peer: String, var track: VideoTrack?)
    // remoteSet decides whether candidates are applied or queued, offerReceived blocks duplicate
    // offers, and connected feeds the onConnected and onReconnecting logic.
    private data class Peer(
        val connection: PeerConnection,
        var remoteSet: Boolean = false,
        var connected: Boolean = false,
        var offerReceived: Boolean = false,
        val candidates: MutableList<IceCandidate> = ArrayList(),
        var remoteVideo: VideoTrack? = null
    )
}
