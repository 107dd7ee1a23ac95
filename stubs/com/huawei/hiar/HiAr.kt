/*
 * Stand-in for Huawei AR Engine (com.huawei.hiar), whose engine and camera can't run here: AR is
 * reported supported and installed, and a session sees the same floor model as the ARCore
 * stand-in, from a fixed, tracking camera, whose image is the same plain CameraImage of one
 * colour.
 */
package com.huawei.hiar

import android.app.Activity
import android.content.Context
import android.media.Image
import com.google.ar.core.CameraImage
import com.google.ar.core.FloorModel
import java.nio.FloatBuffer

object AREnginesApk {
    enum class ARAvailability(val isUnsupported: Boolean) {
        SUPPORTED_INSTALLED(false), SUPPORTED_NOT_INSTALLED(false), SUPPORTED_APK_TOO_OLD(false)
    }

    /**
     * These report a ready, installed engine on any device, and requestInstall does nothing;
     * Huawei's checks query the device.
     */
    @JvmStatic fun isAREngineApkReady(context: Context) = true
    @JvmStatic fun checkAvailability(context: Context) = ARAvailability.SUPPORTED_INSTALLED
    @JvmStatic fun requestInstall(activity: Activity, userRequestedInstall: Boolean) {}
}

open class ARConfigBase {
    enum class PlaneFindingMode { HORIZONTAL_ONLY }
    enum class FocusMode { AUTO_FOCUS }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    var planeFindingMode = PlaneFindingMode.HORIZONTAL_ONLY
    var focusMode = FocusMode.AUTO_FOCUS
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
}

class ARWorldTrackingConfig(session: ARSession) : ARConfigBase()

class ARPose(private val t: FloatArray, private val q: FloatArray) {
    fun getTranslation(dest: FloatArray, offset: Int) { t.copyInto(dest, offset) }
    fun getRotationQuaternion(dest: FloatArray, offset: Int) { q.copyInto(dest, offset) }

    companion object {
        @JvmStatic fun makeTranslation(t: FloatArray) = ARPose(t.copyOf(), floatArrayOf(0f, 0f, 0f, 1f))
    }
}

interface ARTrackable {
    enum class TrackingState { TRACKING, STOPPED }
}

class ARPlane internal constructor() : ARTrackable {
    enum class PlaneType { HORIZONTAL_UPWARD_FACING }
    val type = PlaneType.HORIZONTAL_UPWARD_FACING
    val subsumedBy: ARPlane? = null
    val centerPose = ARPose.makeTranslation(floatArrayOf(0f, 0f, -2f))
    /**
     * Every pose counts as inside here, whereas AR Engine tests the pose against the plane's
     * boundary polygon.
     */
    fun isPoseInPolygon(pose: ARPose) = true
}

class ARAnchor internal constructor(val pose: ARPose) {
    var trackingState = ARTrackable.TrackingState.TRACKING
        private set
    fun detach() { trackingState = ARTrackable.TrackingState.STOPPED }
}

class ARHitResult internal constructor(val trackable: ARTrackable, val hitPose: ARPose) {
    fun createAnchor() = ARAnchor(hitPose)
}

class ARCamera internal constructor(private val session: ARSession) {
    val pose = ARPose(FloorModel.eye, FloorModel.rotation)
    val trackingState = ARTrackable.TrackingState.TRACKING
    fun getViewMatrix(out: FloatArray, offset: Int) = FloorModel.view(out, offset)
    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) =
        FloorModel.projection(out, offset, near, far, session.width, session.height)
}

class ARSession(context: Context) {
    internal var width = 1
    internal var height = 1
    internal val floor = ARPlane()

    /**
     * Configure, resume, pause and stop are ignored, and so is the texture name; nothing is drawn
     * into that texture, though AR Engine's session streams the camera image into it.
     */
    fun configure(config: ARConfigBase) {}
    fun resume() {}
    fun pause() {}
    fun stop() {}
    fun setCameraTextureName(name: Int) {}
    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) { this.width = width; this.height = height }
    fun update() = ARFrame(this)
    fun createAnchor(pose: ARPose) = ARAnchor(pose)
}

class ARFrame internal constructor(private val session: ARSession) {
    val camera = ARCamera(session)

    fun hitTest(x: Float, y: Float): List<ARHitResult> =
        listOfNotNull(FloorModel.hit(x, y, session.width, session.height)?.let { ARHitResult(session.floor, ARPose.makeTranslation(it)) })

    fun acquireCameraImage(): Image = CameraImage()

    /** The camera image fills the view, so display UVs map onto themselves. */
    fun transformDisplayUvCoords(input: FloatBuffer, output: FloatBuffer) {
        for (index in 0 until input.limit()) output.put(index, input.get(index))
    }
}
