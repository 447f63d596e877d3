@file:Suppress("DEPRECATION")

package com.melrelia.messagingapp.calls

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.internal.bytecode.Interceptor
import org.robolectric.internal.bytecode.MethodRef
import org.robolectric.internal.bytecode.MethodSignature
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.Function
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.ByteBuffer

/**
 * A plain stand-in for the phone's cameras, which the test host lacks: a front and a back camera,
 * listed by the camera2 service as LEGACY devices, so WebRTC's enumerator drives them through the
 * Camera1 API, where Robolectric's camera shadow keeps the parameters. While a
 * preview runs, each tick of the preview's frame rate hands a returned buffer back blank, on the
 * thread that started the preview, as a camera's preview callback does. No image.
 */
@Implements(Camera::class)
class ShadowCallCamera : ShadowCamera() {
    @RealObject
    private lateinit var real: Camera
    private val buffers = ArrayDeque<ByteArray>()
    private var frames: Handler? = null

    /** Queued for the next frame; WebRTC returns each buffer on the camera's thread, as the frames come. */
    @Implementation
    override fun addCallbackBuffer(buffer: ByteArray) {
        buffers.add(buffer)
    }

    @Implementation
    override fun startPreview() {
        super.startPreview()
        val range = IntArray(2).also { real.parameters.getPreviewFpsRange(it) }
        val period = 1_000_000L / range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
        val handler = Handler(Looper.myLooper()!!).also { frames = it }
        handler.post(object : Runnable {
            override fun run() {
                buffers.removeFirstOrNull()?.let { it.fill(0); invokePreviewCallback(it) }
                handler.postDelayed(this, period)
            }
        })
    }

    @Implementation
    override fun stopPreview() {
        frames?.removeCallbacksAndMessages(null)
        frames = null
        super.stopPreview()
    }

    /** Turning the preview leaves the camera's own (sensor) orientation as it is. */
    @Implementation
    override fun setDisplayOrientation(degrees: Int) = Unit

    @Implementation
    override fun release() {
        stopPreview()
        super.release()
    }

    companion object {
        /** Lists the front camera, then the back one. */
        fun install(context: Context) {
            val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
            listOf(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK).forEachIndexed { id, facing ->
                ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 270 - 180 * id })
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).set(
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                )
                cameras.addCamera("$id", characteristics)
            }
        }
    }
}

/**
 * On Android a direct ByteBuffer is backed by an array, and WebRTC's Camera1 session hands those
 * arrays to the camera as preview buffers; the host JVM's direct buffers have none. Under this
 * runner the phone's code gets an array-backed buffer from allocateDirect, as on the phone.
 */
class CameraHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun findInterceptors(): Collection<Interceptor> = super.findInterceptors() + ArrayBackedDirectBuffers()

    class ArrayBackedDirectBuffers : Interceptor(MethodRef(ByteBuffer::class.java, "allocateDirect")) {
        override fun handle(signature: MethodSignature) = Function<Any, Any> { _, _, params -> ByteBuffer.allocate(params[0] as Int) }

        override fun getMethodHandle(methodName: String, type: MethodType): MethodHandle =
            MethodHandles.lookup().findStatic(ByteBuffer::class.java, "allocate", type)
    }
}
