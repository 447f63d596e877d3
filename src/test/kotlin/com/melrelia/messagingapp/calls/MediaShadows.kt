package com.melrelia.messagingapp.calls

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SSLCertificateVerifier
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoProcessor

/**
 * A plain stand-in for WebRTC's native engine, which can't load on the test host. With org.webrtc
 * instrumented, its native methods do nothing; these give the factory, tracks and peer connections
 * handles, and let a connection negotiate as the engine would tell its observers: offers and answers
 * with a text made from the connection's handle, descriptions kept, and, once a connection holds a
 * local and a remote description, one host candidate and then ICE CONNECTED. No media, codec or
 * real ICE.
 */
@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioModule: Long, audioEncoder: Long,
            audioDecoder: Long, encoder: VideoEncoderFactory?, decoder: VideoDecoderFactory?, audioProcessing: Long,
            fecController: Long, networkControllerFactory: Long, networkStatePredictor: Long, neteqFactory: Long,
        ): PeerConnectionFactory = PeerConnectionFactory::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(1L)

        @JvmStatic @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = 1L

        @JvmStatic @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String?, source: Long): Long = 1L

        @JvmStatic @Implementation
        fun nativeCreateVideoSource(factory: Long, isScreencast: Boolean, alignTimestamps: Boolean): Long = 1L

        @JvmStatic @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String?, source: Long): Long = 1L

        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(
            factory: Long, configuration: PeerConnection.RTCConfiguration?, constraints: MediaConstraints?,
            observer: Long, verifier: SSLCertificateVerifier?,
        ): Long = observer
    }
}

/** Native buffers for frames are the JVM's direct buffers. */
@Implements(className = "org.webrtc.JniCommon", isInAndroidSdk = false)
class ShadowJniCommon {
    companion object {
        @JvmStatic @Implementation
        fun nativeAllocateByteBuffer(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size)
    }
}

/** The engine takes every captured frame whole: no crop, no scaling, none dropped. */
@Implements(className = "org.webrtc.NativeAndroidVideoTrackSource", isInAndroidSdk = false)
class ShadowNativeAndroidVideoTrackSource {
    companion object {
        @JvmStatic @Implementation
        fun nativeAdaptFrame(source: Long, width: Int, height: Int, rotation: Int, timestampNs: Long) =
            VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, timestampNs, false)
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject
    private lateinit var real: PeerConnection
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var iceReported = false

    private val handle: Long get() = ReflectionHelpers.getField(real, "nativePeerConnection")

    @Implementation
    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>?): RtpSender? = null

    @Implementation
    fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    @Implementation
    fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    @Implementation
    fun nativeSetLocalDescription(observer: SdpObserver, description: SessionDescription) {
        local = description
        observer.onSetSuccess()
        reportIce()
    }

    @Implementation
    fun nativeSetRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        remote = description
        observer.onSetSuccess()
        reportIce()
    }

    @Implementation
    fun nativeAddIceCandidate(sdpMid: String?, sdpMLineIndex: Int, sdp: String): Boolean = true

    private fun sdp() = "v=0\r\no=- $handle 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n"

    private fun reportIce() {
        if (local == null || remote == null || iceReported) return
        iceReported = true
        val observer = observers[handle] ?: return
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:$handle 1 udp 2122260223 127.0.0.1 ${9000 + handle} typ host"))
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
    }

    companion object {
        private val observers = ConcurrentHashMap<Long, PeerConnection.Observer>()
        private val handles = AtomicLong()

        /** Each connection's handle is its observer's, so the connection finds whom to tell. */
        @JvmStatic @Implementation
        fun createNativePeerConnectionObserver(observer: PeerConnection.Observer): Long =
            handles.incrementAndGet().also { observers[it] = observer }
    }
}
