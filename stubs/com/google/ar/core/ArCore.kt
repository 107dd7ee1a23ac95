/*
 * Stand-in for ARCore (com.google.ar.core), whose engine and camera can't run here: AR is reported
 * supported and installed, and a session sees the FloorModel's one floor from a fixed, tracking
 * camera, whose image is a plain CameraImage of one colour.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.media.Image
import android.util.Size
import java.nio.FloatBuffer

class ArCoreApk private constructor() {
    enum class Availability(val isTransient: Boolean, val isSupported: Boolean) { SUPPORTED_INSTALLED(false, true) }
    enum class InstallStatus { INSTALLED }

    /**
     * Always SUPPORTED_INSTALLED here, while ARCore checks the device and whether its services are
     * installed.
     */
    fun checkAvailability(context: Context) = Availability.SUPPORTED_INSTALLED
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean) = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance() = instance
    }
}

enum class TrackingState { TRACKING, STOPPED }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, IMAGE_PIXELS, VIEW }

class CameraConfig(val imageSize: Size, val cameraId: String)

class CameraConfigFilter(session: Session)

class Config(session: Session) {
    enum class PlaneFindingMode { HORIZONTAL }
    enum class FocusMode { AUTO }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var focusMode = FocusMode.AUTO
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
}

class Pose(private val t: FloatArray, private val q: FloatArray) {
    val translation get() = t.copyOf()
    val rotationQuaternion get() = q.copyOf()

    companion object {
        @JvmStatic fun makeTranslation(t: FloatArray) = Pose(t.copyOf(), floatArrayOf(0f, 0f, 0f, 1f))
    }
}

interface Trackable

class Plane internal constructor() : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING }
    val type = Type.HORIZONTAL_UPWARD_FACING
    val subsumedBy: Plane? = null
    val centerPose = Pose.makeTranslation(floatArrayOf(0f, 0f, -2f))
    /**
     * Every pose counts as inside the plane here, while ARCore tests it against the plane's
     * boundary polygon.
     */
    fun isPoseInPolygon(pose: Pose) = true
}

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set
    fun detach() { trackingState = TrackingState.STOPPED }
}

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose) {
    fun createAnchor() = Anchor(hitPose)
}

class Camera internal constructor(private val session: Session) {
    val pose = Pose(FloorModel.eye, FloorModel.rotation)
    val trackingState = TrackingState.TRACKING
    fun getViewMatrix(out: FloatArray, offset: Int) = FloorModel.view(out, offset)
    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) =
        FloorModel.projection(out, offset, near, far, session.width, session.height)
}

class Session(context: Context) {
    internal var width = 1
    internal var height = 1
    internal val floor = Plane()
    var cameraConfig = CameraConfig(Size(CameraImage.WIDTH, CameraImage.HEIGHT), "0")

    fun getSupportedCameraConfigs(filter: CameraConfigFilter) = listOf(cameraConfig)
    /**
     * The config is ignored here, and resume, pause and close do nothing, while ARCore applies the
     * config and starts or stops its camera.
     */
    fun configure(config: Config) {}
    fun resume() {}
    fun pause() {}
    fun close() {}
    fun setCameraTextureName(name: Int) {}
    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) { this.width = width; this.height = height }
    fun update() = Frame(this)
    fun createAnchor(pose: Pose) = Anchor(pose)
}

class Frame internal constructor(private val session: Session) {
    val camera = Camera(session)

    fun hitTest(x: Float, y: Float): List<HitResult> =
        listOfNotNull(FloorModel.hit(x, y, session.width, session.height)?.let { HitResult(session.floor, Pose.makeTranslation(it)) })

    /**
     * An image is always returned here, while ARCore throws NotYetAvailableException when none is
     * ready.
     */
    fun acquireCameraImage(): Image = CameraImage()

    /** The camera image fills the view, so every system is a scaling of the view's 0..1 fractions. */
    fun transformCoordinates2d(from: Coordinates2d, input: FloatArray, to: Coordinates2d, output: FloatArray) {
        for (i in input.indices) {
            val x = i % 2 == 0
            val fraction = when (from) {
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> if (x) (input[i] + 1) / 2 else (1 - input[i]) / 2
                Coordinates2d.TEXTURE_NORMALIZED -> input[i]
                Coordinates2d.IMAGE_PIXELS -> input[i] / if (x) CameraImage.WIDTH else CameraImage.HEIGHT
                Coordinates2d.VIEW -> input[i] / if (x) session.width else session.height
            }
            output[i] = when (to) {
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> if (x) fraction * 2 - 1 else 1 - fraction * 2
                Coordinates2d.TEXTURE_NORMALIZED -> fraction
                Coordinates2d.IMAGE_PIXELS -> fraction * if (x) CameraImage.WIDTH else CameraImage.HEIGHT
                Coordinates2d.VIEW -> fraction * if (x) session.width else session.height
            }
        }
    }

    fun transformCoordinates2d(from: Coordinates2d, input: FloatBuffer, to: Coordinates2d, output: FloatBuffer) {
        val values = FloatArray(input.limit()) { input.get(it) }
        val result = FloatArray(values.size)
        transformCoordinates2d(from, values, to, result)
        result.forEachIndexed { index, value -> output.put(index, value) }
    }
}
