package com.melrelia.messagingapp.calls

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SSLCertificateVerifier
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

/**
 * WebRTC's native library can't load on the test host. With org.webrtc instrumented, its native
 * methods do nothing; these give the factory, tracks and peer connections non-zero handles so the
 * Java side of a call runs and its signalling reaches the stand-in. No media flows.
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
        fun nativeCreatePeerConnection(
            factory: Long, configuration: PeerConnection.RTCConfiguration?, constraints: MediaConstraints?,
            observer: Long, verifier: SSLCertificateVerifier?,
        ): Long = 1L
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @Implementation
    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>?): RtpSender? = null

    companion object {
        @JvmStatic @Implementation
        fun createNativePeerConnectionObserver(observer: PeerConnection.Observer?): Long = 1L
    }
}
