/*
 * Runs an ARCore session behind a Flutter platform view, drawing the camera feed with OpenGL and
 * talking to Dart over a per-view method channel. Dart sends "ready" to start the session, then
 * confirms a ground region either as four tapped corners or as a two-point take-off line plus a
 * length; both paths place points on a horizontal plane and store four world anchors plus the
 * camera pose at that moment. Each GL frame checks tracking, clears the region when tracking drops
 * or the camera drifts from that pose, and streams throttled NV21 images that Dart must "ack" one
 * at a time. Later "measure" calls project screen points onto the confirmed plane and return
 * forward distances in centimetres. Geometry calls run on the GL thread, and replies and events
 * are posted back to the main looper.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Serves as both the platform view and its own renderer, so session updates, the latest frame and
 * the anchor list are touched on the GL thread, while channel calls arrive on the main thread.
 */
class ArJumpView(private val factory: ArJumpFactory, id: Int) : PlatformView, GLSurfaceView.Renderer {
    /**
     * The view id in the channel name gives each view instance its own channel.
     */
    private val channel = MethodChannel(factory.messenger, "gms/ar_jump/$id")
    private val handler = Handler(Looper.getMainLooper())
    private val surface = GLSurfaceView(factory.activity)
    /**
     * Set only by Dart's "ready"; gates session start and every outgoing event, and is volatile
     * because both threads read these flags.
     */
    @Volatile private var ready = false
    @Volatile private var closed = false
    /**
     * True from sending a camera image until Dart replies "ack", so at most one image is
     * outstanding.
     */
    @Volatile private var waiting = false
    private var session: Session? = null
    private var frame: Frame? = null
    private var texture = 0
    private var program = 0
    private var vw = 1
    private var vh = 1
    /**
     * Null means unknown, which forces the next frame to emit a state event whatever the tracking
     * result.
     */
    private var lastTracking: Boolean? = null
    private var lastImage = 0L
    /**
     * Holds the confirmed corners in rectangle order; measure relies on index 0 as origin, 1 along
     * the line and 3 along the length.
     */
    private val anchors = mutableListOf<Anchor>()
    private var ground: Plane? = null
    /**
     * Camera pose at confirmation; while set, moving away from it counts as lost tracking.
     */
    private var fixedPose: Pose? = null
    /**
     * Full-screen quad in NDC in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private val vertices = buffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Rewritten each frame with texture coordinates that match the current display rotation and
     * crop.
     */
    private val uv = buffer(FloatArray(8))

    init {
        surface.setEGLContextClientVersion(2)
        // Keeping the EGL context across pause keeps the camera texture and program valid after
        // resume.
        surface.preserveEGLContextOnPause = true
        surface.setRenderer(this)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ready" -> {
                    // Must be set before resume, which returns early while not ready.
                    ready = true
                    resume()
                    result.success(null)
                }
                "ack" -> {
                    // Lets the next frame send another image once 40 ms have passed.
                    waiting = false
                    result.success(null)
                }
                "close" -> {
                    dispose()
                    result.success(null)
                }
                "measure", "confirm", "confirmLine", "clear" -> {
                    // Checked on the main thread before queueing, so no geometry work is scheduled
                    // after dispose.
                    if (closed) {
                        result.error("closed", "AR已关闭", null)
                        return@setMethodCallHandler
                    }
                    // Geometry runs on the GL thread, where onDrawFrame writes the frame and
                    // anchors, so a call sees one consistent frame; the result goes back through
                    // the main-thread handler.
                    surface.queueEvent {
                    try {
                        // Missing points become an empty list, which confirm and confirmLine
                        // reject by size and for which measure returns no distances; confirmLine
                        // defaults to 300 cm, no reversal and no direction.
                        val value = when (call.method) {
                            "confirm" ->
                                confirm(call.argument<List<List<Double>>>("points").orEmpty())
                            "confirmLine" ->
                                confirmLine(
                                    call.argument<List<List<Double>>>("points").orEmpty(),
                                    call.argument<Double>("length") ?: 300.0,
                                    call.argument<Boolean>("reverse") ?: false,
                                    call.argument<String>("direction")
                                )
                            "clear" -> {
                                // Drops anchors, plane and reference pose, so a later measure is
                                // rejected until a region is confirmed again.
                                reset()
                                emptyMap<String, Any>()
                            }
                            else -> measure(call.argument<List<List<Double>>>("points").orEmpty())
                        }
                        handler.post { result.success(value) }
                    } catch (e: Exception) {
                        // The exception message, the user-facing text thrown by the helpers below,
                        // is passed to Dart as the error message.
                        handler.post { result.error("ar_geometry", e.message, null) }
                    }
                }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun getView(): View = surface

    fun resume() {
        // A no-op before Dart is ready and after dispose.
        if (closed || !ready) return
        try {
            if (session == null) {
                // Passing false means no install prompt is requested; any status other than
                // INSTALLED aborts startup.
                if (ArCoreApk.getInstance().requestInstall(factory.activity, false) !=
                    ArCoreApk.InstallStatus.INSTALLED) throw IllegalArgumentException("AR服务未就绪")
                val s = Session(factory.activity)
                // Picks the config whose image width is nearest 640 pixels, e.g. among 480, 640
                // and 1280 it takes 640; on a tie the first wins, and with no configs the default
                // stays.
                s.getSupportedCameraConfigs(CameraConfigFilter(s)).minByOrNull {
                    abs(it.imageSize.width - 640)
                }?.let { s.cameraConfig = it }
                s.configure(Config(s).apply {
                    // Only horizontal planes are searched, matching the upward-facing check in
                    // hit.
                    planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                    focusMode = Config.FocusMode.AUTO
                    // update() returns with the newest image instead of blocking the GL thread.
                    updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                })
                session = s
            }
            // The session is created once; later resumes reuse it together with any anchors.
            session?.resume()
            surface.onResume()
        } catch (e: Exception) {
            // Startup failures become a state event rather than an exception; if creation failed
            // the session stays null and frames only clear the screen.
            emit("state", mapOf("tracking" to false, "message" to "AR启动失败：${e.message}"))
        }
    }

    fun pause() {
        if (closed) return
        surface.onPause()
        session?.pause()
        // Resetting lastTracking makes the first frame after resume report state again.
        lastTracking = null
        emit("state", mapOf("tracking" to false, "message" to "AR已暂停，请重新确认区域"))
    }

    override fun dispose() {
        // Can run twice, from Dart's "close" and from the platform, so the flag makes it
        // idempotent.
        if (closed) return
        // Set first so frames, queued events and channel calls stop acting on the session being
        // torn down.
        closed = true
        surface.onPause()
        session?.pause()
        // Anchors are detached before the session that owns them is closed.
        anchors.forEach(Anchor::detach)
        anchors.clear()
        session?.close()
        session = null
        channel.setMethodCallHandler(null)
        factory.views.remove(this)
    }

    private fun emit(method: String, value: Map<String, Any?>) {
        // Closed and ready are checked when the post runs, so events queued just before dispose
        // are dropped.
        handler.post {
            if (!closed && ready) channel.invokeMethod(method, value)
        }
    }

    private fun reset() {
        anchors.forEach(Anchor::detach)
        anchors.clear()
        ground = null
        fixedPose = null
    }


    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // ARCore writes each camera image into this external OES texture, named via
        // setCameraTextureName.
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0); texture = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        program = GLES20.glCreateProgram()
        // Pass-through shaders: positions go straight to clip space and the fragment samples the
        // external camera texture.
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "attribute vec2 p;attribute vec2 t;varying vec2 v;void main(){gl_Position=vec4(p,0.,1.);v=t;}"))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES image;varying vec2 v;void main(){gl_FragColor=texture2D(image,v);}"))
        GLES20.glLinkProgram(program)
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // View size in pixels; hit tests scale normalized points by it and image corners are
        // divided by it.
        vw = w; vh = h; GLES20.glViewport(0, 0, w, h)
    }

    /**
     * Per frame: draw the camera background, judge tracking, then maybe send one camera image.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (closed) return
        val s = session ?: return
        // Any exception in the frame, such as from update, marks tracking lost once, clears the
        // region and reports the message.
        try {
            s.setCameraTextureName(texture)
            @Suppress("DEPRECATION")
            val rot = factory.activity.windowManager.defaultDisplay.rotation
            s.setDisplayGeometry(rot, vw, vh)
            // Kept so queued geometry calls on this thread use the same frame that was drawn.
            val f = s.update(); frame = f
            // Buffers are rewound because the transform works from their current positions.
            vertices.position(0); uv.position(0)
            f.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, vertices,
                Coordinates2d.TEXTURE_NORMALIZED, uv
            )
            GLES20.glUseProgram(program)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
            val positionHandle = GLES20.glGetAttribLocation(program, "p")
            val textureHandle = GLES20.glGetAttribLocation(program, "t")
            // Rewound again so GL reads the attributes from the first vertex.
            vertices.position(0)
            uv.position(0)
            GLES20.glEnableVertexAttribArray(positionHandle)
            GLES20.glEnableVertexAttribArray(textureHandle)
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices)
            GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 0, uv)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(positionHandle)
            GLES20.glDisableVertexAttribArray(textureHandle)
            // Drift check: e.g. moving 3 cm on one axis and 4 cm on another gives 5 cm, which
            // exceeds the limit and drops the region.
            val origin = fixedPose
            var steady = true
            if (origin != null) {
                val start = origin.translation
                val now = f.camera.pose.translation
                val length = sqrt(start.indices.sumOf { index ->
                    (start[index] - now[index]).toDouble().pow(2.0)
                })
                val original = origin.rotationQuaternion
                val current = f.camera.pose.rotationQuaternion
                // Absolute value because q and -q describe the same rotation; the dot equals the
                // cosine of half the angle between the poses.
                val dot = abs(original.indices.sumOf { index ->
                    (original[index] * current[index]).toDouble()
                })
                // 区域确认后镜头须保持不动：位移超过 4 厘米或转动超过 1.5 度即视为追踪中断
                if (length > 0.04 || dot < cos(0.02617993877991494 / 2)) steady = false
            }
            // With no anchors the all() check passes, so only the camera and drift decide.
            val tracking = steady && f.camera.trackingState == TrackingState.TRACKING &&
                anchors.all { it.trackingState == TrackingState.TRACKING }
            // Events fire only on change; a loss also clears the region so Dart must reconfirm it.
            if (lastTracking != tracking) {
                lastTracking = tracking
                if (!tracking) reset()
                emit("state", mapOf("tracking" to tracking, "message" to if (tracking) "AR追踪正常，请确认地面区域" else "缓慢移动手机扫描地面；追踪中断需重选区域"))
            }
            // Images are sent only while tracking, ready and not awaiting an ack, and at least 40
            // ms apart, i.e. at most 25 per second.
            if (!tracking || !ready || waiting || System.currentTimeMillis() - lastImage < 40) return
            try {
                // use closes the image; NotYetAvailableException skips this frame without setting
                // waiting.
                f.acquireCameraImage().use {
                    val width = it.width
                    val height = it.height
                    // NV21 holds full-size luma plus half as much interleaved chroma, e.g. 640x480
                    // gives 307200 + 153600 = 460800 bytes.
                    val bytes = ByteArray(width * height * 3 / 2)
                    val y = it.planes[0]
                    val u = it.planes[1]
                    val v = it.planes[2]
                    // Honours row and pixel strides so padded camera planes become a tightly
                    // packed luma block.
                    for (row in 0 until height) {
                        for (col in 0 until width) {
                            bytes[row * width + col] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
                        }
                    }
                    // Chroma is quarter resolution; each output row after the luma block holds
                    // width/2 pairs in V-then-U order, hence row*width and col*2.
                    for (row in 0 until height / 2) {
                        for (col in 0 until width / 2) {
                            val offset = width * height + row * width + col * 2
                            bytes[offset] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                            bytes[offset + 1] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
                        }
                    }
                    // Image corners in pixels, in top-left, top-right, bottom-left, bottom-right
                    // order.
                    val source = floatArrayOf(0f, 0f, width.toFloat(), 0f, 0f, height.toFloat(), width.toFloat(), height.toFloat())
                    val mapped = FloatArray(8)
                    f.transformCoordinates2d(Coordinates2d.IMAGE_PIXELS, source, Coordinates2d.VIEW, mapped)
                    // View pixels become fractions of the view, the same 0..1 units Dart sends
                    // back as points.
                    for (index in 0 until 8) mapped[index] /= if (index % 2 == 0) vw.toFloat() else vh.toFloat()
                    val characteristics = (factory.activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                        .getCameraCharacteristics(s.cameraConfig.cameraId)
                    // Falls back to 90 degrees when the sensor orientation is missing.
                    val base = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                    // E.g. sensor 90 with display rotation 1 gives (90-90+360)%360 = 0, and
                    // display rotation 0 gives 90.
                    val cameraRotation = ((base - rot * 90) + 360) % 360
                    // Set before emitting so no second image goes out before Dart acks this one.
                    waiting = true
                    lastImage = System.currentTimeMillis()
                    emit("frame", mapOf(
                        "bytes" to bytes,
                        "width" to width, "height" to height,
                        "stride" to width, "pixel" to 1,
                        "rotation" to cameraRotation,
                        "format" to "nv21",
                        "map" to mapped.map { number -> number.toDouble() }
                    ))
                }
            } catch (_: NotYetAvailableException) {
                // No image ready for this frame yet; the next frame tries again.
                return
            }
        } catch (e: Exception) { if (lastTracking != false) { lastTracking = false; reset(); emit("state", mapOf("tracking" to false, "message" to "AR追踪不可用：${e.message}")) } }
    }

    /**
     * Follows subsumedBy to the plane a detected plane was merged into, so merged pieces compare
     * as equal.
     */
    private fun root(p: Plane) = generateSequence(p) { it.subsumedBy }.last()

    /**
     * Takes a point as fractions of the view, e.g. (0.5, 0.5) on 1080x2000 tests pixel (540,
     * 1000), and returns the first hit on an upward-facing plane inside its polygon; with required
     * set, the hit must share its root plane or lie within 2 cm of its height.
     */
    private fun hit(p: List<Double>, required: Plane? = null): HitResult {
        if (p.size != 2 || p.any { value -> value.isInfinite() || value.isNaN() || value !in 0.0..1.0 }) {
            throw IllegalArgumentException("点位必须位于画面内")
        }
        val f = frame ?: throw IllegalStateException("请先扫描地面")
        if (f.camera.trackingState != TrackingState.TRACKING) throw IllegalArgumentException("追踪不足")
        return f.hitTest((p[0] * vw).toFloat(), (p[1] * vh).toFloat()).firstOrNull {
            val plane = it.trackable
            plane is Plane && plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                plane.isPoseInPolygon(it.hitPose) &&
                (required == null || root(plane) == root(required) ||
                    abs(root(plane).centerPose.translation[1] -
                        root(required).centerPose.translation[1]) < 0.02f)
        } ?: throw IllegalStateException("此点未检测到同一地面，请继续扫描或调整点位")
    }

    /**
     * Casts the screen ray through the inverse view-projection onto the horizontal level of the
     * plane's root centre, so points need not fall inside the detected polygon.
     */
    private fun groundPoint(p: List<Double>, plane: Plane): FloatArray {
        if (p.size != 2 || p.any { value -> value.isInfinite() || value.isNaN() || value !in 0.0..1.0 }) {
            throw IllegalArgumentException("点位必须位于画面内")
        }
        val f = frame ?: throw IllegalStateException("请先扫描地面")
        if (f.camera.trackingState != TrackingState.TRACKING) {
            throw IllegalArgumentException("地面追踪不足，请重新扫描")
        }
        val view = FloatArray(16)
        val projection = FloatArray(16)
        val vp = FloatArray(16)
        val inverse = FloatArray(16)
        f.camera.getViewMatrix(view, 0)
        f.camera.getProjectionMatrix(projection, 0, 0.01f, 100f)
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0)
        if (!Matrix.invertM(inverse, 0, vp, 0)) {
            throw IllegalArgumentException("地面投影不可用")
        }

        // Maps the screen point at NDC depth -1 (near) or 1 (far) back to world space.
        fun unproject(depth: Float): FloatArray {
            val world = FloatArray(4)
            // 屏幕坐标 y 轴向下，OpenGL NDC 的 y 轴向上，需取反
            Matrix.multiplyMV(
                world, 0, inverse, 0,
                floatArrayOf((p[0] * 2 - 1).toFloat(), (1 - p[1] * 2).toFloat(), depth, 1f), 0
            )
            // A w near zero leaves no finite world point to divide out.
            if (!(abs(world[3]) > 0.0000001f)) {
                throw IllegalArgumentException("请降低镜头角度对准地面")
            }
            return floatArrayOf(world[0] / world[3], world[1] / world[3], world[2] / world[3])
        }

        val near = unproject(-1f)
        val far = unproject(1f)
        val dy = far[1] - near[1]
        // A ray with almost no vertical change never meets the ground within reach.
        if (!(abs(dy) > 0.00001f)) {
            throw IllegalArgumentException("镜头过于水平，请向下对准地面")
        }
        // Fraction along near-to-far where the ray reaches plane height, e.g. near y 1.4, far y
        // -98.6, plane y 0 gives factor 0.014; outside (0, 1) the ground is behind or beyond the
        // clip range.
        val factor = (root(plane).centerPose.translation[1] - near[1]) / dy
        if (!(factor > 0f) || !(factor < 1f)) {
            throw IllegalArgumentException("选点没有落在镜头前方地面")
        }
        val point = FloatArray(3) { index ->
            near[index] + (far[index] - near[index]) * factor
        }
        val camera = f.camera.pose.translation
        val cameraDistance = sqrt(point.indices.sumOf { index ->
            (point[index] - camera[index]).toDouble().pow(2.0)
        })
        // Points more than 12 m from the camera are rejected.
        if (!(cameraDistance < 12.0)) {
            throw IllegalArgumentException("地面距离过远，请靠近场地")
        }
        return point
    }

    /**
     * Builds the region from a take-off line's two ends and a length in cm: find a plane, project
     * both ends onto it, take the horizontal perpendicular, orient it, then anchor a rectangle.
     */
    private fun confirmLine(
        p: List<List<Double>>,
        lengthCm: Double,
        reverse: Boolean,
        direction: String?
    ): Map<String, Any> {
        if (p.size != 2 || lengthCm.isNaN() || lengthCm.isInfinite() ||
            lengthCm !in 100.0..600.0) {
            throw IllegalArgumentException("请设置起跳线两端及100—600厘米场地长度")
        }
        var plane: Plane? = null
        // The first endpoint that hits a plane wins and failures are ignored; the midpoint is
        // tried last and its error propagates.
        for (point in p) {
            try {
                plane = hit(point).trackable as Plane
                break
            } catch (_: Exception) {
            }
        }
        val confirmed = plane
            ?: hit(listOf((p[0][0] + p[1][0]) / 2, (p[0][1] + p[1][1]) / 2)).trackable as Plane
        val left = groundPoint(p[0], confirmed)
        val right = groundPoint(p[1], confirmed)
        val width = dist(left, right)
        // The line must be 0.3 to 5 m wide and its ends within 5 cm in height.
        if (width !in 0.3f..5f || !(abs(left[1] - right[1]) < 0.05f)) {
            throw IllegalArgumentException("起跳线应位于同一地面，宽30—500厘米")
        }

        // Rotates the unit line direction by 90 degrees in XZ, e.g. left (0,0) to right (1,0)
        // gives lengthX 0, lengthZ 1.
        var lengthX = -(right[2] - left[2]) / width
        var lengthZ = (right[0] - left[0]) / width
        val camera = frame!!.camera.pose.translation
        // A negative dot with the camera-to-line vector means the perpendicular points back at the
        // camera, so it is flipped to extend away.
        val forward = lengthX * ((left[0] + right[0]) / 2 - camera[0]) +
            lengthZ * ((left[2] + right[2]) / 2 - camera[2])
        if (forward < 0) {
            lengthX = -lengthX
            lengthZ = -lengthZ
        }
        // Reverse is applied after that, placing the rectangle on the camera side.
        if (reverse) {
            lengthX = -lengthX
            lengthZ = -lengthZ
        }
        val distance = (lengthCm / 100).toFloat()
        val y = (left[1] + right[1]) / 2
        val view = FloatArray(16)
        val projection = FloatArray(16)
        val viewProjection = FloatArray(16)
        frame!!.camera.getViewMatrix(view, 0)
        frame!!.camera.getProjectionMatrix(projection, 0, 0.01f, 100f)
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0)

        // Returns NDC x and negated y, so positive y points down the screen like the direction
        // targets.
        fun screenAt(x: Float, z: Float): FloatArray {
            val clip = FloatArray(4)
            Matrix.multiplyMV(clip, 0, viewProjection, 0, floatArrayOf(x, y, z, 1f), 0)
            if (!(clip[3] > 0.01f)) {
                throw IllegalArgumentException("请将起跳线放在镜头前方")
            }
            return floatArrayOf(clip[0] / clip[3], -clip[1] / clip[3])
        }

        // Projects a 15 cm step from the line centre onto the screen and compares it with the
        // chosen direction; e.g. a step of (0, -0.2) against "forward" (0, -1) gives 1 and keeps
        // the orientation, a negative value flips it, overriding the orientation and reversal
        // chosen above.
        if (direction != null) {
            val target = when (direction) {
                "left" -> floatArrayOf(-1f, 0f)
                "right" -> floatArrayOf(1f, 0f)
                "forward" -> floatArrayOf(0f, -1f)
                "back" -> floatArrayOf(0f, 1f)
                else -> throw IllegalStateException("请选择有效跳跃方向")
            }
            val centerX = (left[0] + right[0]) / 2
            val centerZ = (left[2] + right[2]) / 2
            val origin = screenAt(centerX, centerZ)
            val ahead = screenAt(centerX + lengthX * 0.15f, centerZ + lengthZ * 0.15f)
            val screenDx = ahead[0] - origin[0]
            val screenDy = ahead[1] - origin[1]
            val screenLength = sqrt(screenDx * screenDx + screenDy * screenDy)
            if (!(screenLength > 0.0001f)) {
                throw IllegalArgumentException("请调整手机角度")
            }
            val projectedDot = (screenDx * target[0] + screenDy * target[1]) / screenLength
            if (!(abs(projectedDot) > 0.45f)) {
                throw IllegalArgumentException("所选方向与起跳线不垂直，请重新放置起跳线两端")
            }
            if (projectedDot < 0f) {
                lengthX = -lengthX
                lengthZ = -lengthZ
            }
        }
        // Corner order matches confirm: 0 and 1 on the line, 2 opposite 1, 3 opposite 0.
        val points = listOf(
            floatArrayOf(left[0], y, left[2]),
            floatArrayOf(right[0], y, right[2]),
            floatArrayOf(right[0] + lengthX * distance, y, right[2] + lengthZ * distance),
            floatArrayOf(left[0] + lengthX * distance, y, left[2] + lengthZ * distance)
        )
        // Corners go back to Dart as fractions of the view with y increasing downward.
        val screenPoints = points.map { p ->
            val clip = FloatArray(4)
            Matrix.multiplyMV(
                clip, 0, viewProjection, 0,
                floatArrayOf(p[0], p[1], p[2], 1f), 0
            )
            if (!(clip[3] > 0.01f)) throw IllegalArgumentException("场地在镜头后方，请调整方向")
            val x = (clip[0] / clip[3] + 1f) / 2
            val viewY = (1 - clip[1] / clip[3]) / 2
            if (!x.isFinite() || !viewY.isFinite()) {
                throw IllegalArgumentException("场地投影无效，请重新扫描地面")
            }
            listOf(x.toDouble(), viewY.toDouble())
        }
        // Earlier state is replaced only after every check has passed; a failure keeps the
        // previous region.
        reset()
        ground = confirmed
        fixedPose = frame!!.camera.pose
        points.forEach { point ->
            anchors.add(session!!.createAnchor(Pose.makeTranslation(point)))
        }
        return mapOf(
            "width" to width * 100.0,
            "length" to lengthCm,
            "points" to screenPoints
        )
    }

    /**
     * Expects corners in order around the rectangle: 0 to 1 is the width edge, 0 to 3 the length
     * edge; point 0 fixes the plane that the others must share.
     */
    private fun confirm(p: List<List<Double>>): Map<String, Any> {
        if (p.size != 4) throw IllegalArgumentException("请确认四个点")
        val first = try { hit(p[0]) } catch (_: Exception) { throw IllegalStateException("第1点未检测到地面，请移动手机扫描后重选该点") }
        val plane = first.trackable as Plane
        val rest = p.drop(1).mapIndexed { index, item ->
            try { hit(item, plane) } catch (_: Exception) { throw IllegalStateException("第${index + 2}点未检测到同一地面，请扫描或移动该点") }
        }
        val hits = listOf(first) + rest
        val points = hits.map { it.hitPose.translation }
        val width = dist(points[0], points[1])
        val length = dist(points[0], points[3])
        // Width 0.3 to 5 m and length 1 to 6 m, measured horizontally.
        if (width !in 0.3f..5f || length !in 1f..6f) throw IllegalArgumentException("区域宽度需30—500cm、长度100—600cm")
        if (!(points.maxOf { it[1] } - points.minOf { it[1] } < 0.05f)) throw IllegalArgumentException("四点必须在同一平面")
        val edge1 = floatArrayOf(points[1][0] - points[0][0], points[1][2] - points[0][2])
        val edge2 = floatArrayOf(points[3][0] - points[0][0], points[3][2] - points[0][2])
        // Requires the edges' normalized dot below 0.2 and opposite sides within 20%, e.g. width 1
        // m with a far side of 1.1 m passes.
        if (!(abs((edge1[0] * edge2[0] + edge1[1] * edge2[1]) / (width * length)) < .2f) || !(abs(dist(points[2], points[3]) - width) / width < .2f) || !(abs(dist(points[1], points[2]) - length) / length < .2f)) throw IllegalArgumentException("区域不是地面矩形，请拖动四角校正")
        reset(); ground = plane; fixedPose = frame!!.camera.pose; hits.forEach { anchors.add(it.createAnchor()) }
        return mapOf("width" to width * 100.0, "length" to length * 100.0)
    }

    /**
     * Horizontal distance in XZ; height differences are ignored.
     */
    private fun dist(a: FloatArray, b: FloatArray) = sqrt((b[0] - a[0]).pow(2f) + (b[2] - a[2]).pow(2f))

    /**
     * Returns, for each screen point, its distance in cm from the 0-1 edge toward corner 3; points
     * up to 40 cm behind that edge give negative values.
     */
    private fun measure(p: List<List<Double>>): Map<String, Any> {
        if (anchors.size != 4 || anchors.any { it.trackingState != TrackingState.TRACKING }) throw IllegalArgumentException("请重新确认AR区域")
        val o = anchors[0].pose.translation; val x = anchors[1].pose.translation; val y = anchors[3].pose.translation
        val dx = x[0] - o[0]; val dz = x[2] - o[2]; val len = sqrt(dx * dx + dz * dz)
        // Unit normal to the 0-1 edge, flipped to point toward anchor 3.
        var ux = -dz / len; var uz = dx / len
        if ((y[0] - o[0]) * ux + (y[2] - o[2]) * uz < 0f) { ux = -ux; uz = -uz }
        val depth = (y[0] - o[0]) * ux + (y[2] - o[2]) * uz
        val result = mutableListOf<Double>()
        for (item in p) {
            val g = ground?.let { groundPoint(item, it) } ?: throw IllegalStateException("请重新扫描地面")
            val forward = (g[0] - o[0]) * ux + (g[2] - o[2]) * uz
            // Position along the line, allowed 15 cm beyond either end.
            val side = (g[0] - o[0]) * dx / len + (g[2] - o[2]) * dz / len
            if (!(side >= -.15) || !(side <= len + .15) || !(forward >= -.4) || !(forward <= depth)) throw IllegalArgumentException("落点不在确认区域内")
            result.add(forward * 100.0)
        }
        return mapOf("distances" to result)
    }

    /**
     * Creates and compiles a shader, returning its handle for attachment.
     */
    private fun shader(type: Int, source: String) =
        GLES20.glCreateShader(type).also { GLES20.glShaderSource(it, source); GLES20.glCompileShader(it) }

    companion object {
        /**
         * GL vertex pointers read direct buffers in native byte order; position is reset so reads
         * start at the first value.
         */
        fun buffer(values: FloatArray) = ByteBuffer.allocateDirect(values.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }
    }
}
