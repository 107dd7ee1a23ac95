/*
 * Private ARPose extensions that copy the translation (3 floats) or rotation quaternion (4 floats)
 * into a new array on each read.
 */
package com.dorvonia.gms_app

import android.app.Activity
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
import com.huawei.hiar.ARAnchor
import com.huawei.hiar.ARConfigBase
import com.huawei.hiar.AREnginesApk
import com.huawei.hiar.ARFrame
import com.huawei.hiar.ARHitResult
import com.huawei.hiar.ARPlane
import com.huawei.hiar.ARPose
import com.huawei.hiar.ARSession
import com.huawei.hiar.ARTrackable
import com.huawei.hiar.ARWorldTrackingConfig
import com.huawei.hiar.exceptions.ARNotYetAvailableException
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

private val ARPose.translation: FloatArray
    get() = FloatArray(3).also { getTranslation(it, 0) }

private val ARPose.rotationQuaternion: FloatArray
    get() = FloatArray(4).also { getRotationQuaternion(it, 0) }

class HuaweiArJumpView(
    private val factory: ArJumpFactory,
    id: Int
) : PlatformView, GLSurfaceView.Renderer {
    private val channel = MethodChannel(factory.messenger, "gms/ar_jump/$id")
    private val handler = Handler(Looper.getMainLooper())
    private val surface = GLSurfaceView(factory.activity)
    private var session: ARSession? = null
    /**
     * Written on the main thread and read on the GL thread.
     */
    @Volatile private var ready = false
    @Volatile private var closed = false
    private var lastTracking: Boolean? = null
    private var lastImage = 0L
    @Volatile private var waiting = false
    private var texture = 0
    private var program = 0
    private var vw = 1
    private var vh = 1
    /**
     * Set by onDrawFrame and read by geometry calls queued onto the same GL thread.
     */
    private var frame: ARFrame? = null
    private val anchors = mutableListOf<ARAnchor>()
    private var ground: ARPlane? = null
    private var fixedPose: ARPose? = null
    /**
     * Full-screen quad in strip order bottom-left, bottom-right, top-left, top-right. sourceUv
     * gives the display UVs of the same corners, with v = 0 at the top.
     */
    private val vertices = buffer(floatArrayOf(-1f,-1f,1f,-1f,-1f,1f,1f,1f))
    private val uv = buffer(FloatArray(8))
    private val sourceUv = buffer(floatArrayOf(0f,1f,1f,1f,0f,0f,1f,0f))

    init {
        surface.setEGLContextClientVersion(2)
        surface.setPreserveEGLContextOnPause(true)
        surface.setRenderer(this)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ack" -> { waiting = false; result.success(null) }
                "ready" -> { ready = true; resume(); result.success(null) }
                "close" -> { dispose(); result.success(null) }
                "clear", "confirmLine", "measure", "confirm" -> {
                    // Geometry needs the latest AR frame, so it runs on the GL thread.
                    if (closed) result.error("closed", "AR已关闭", null) else surface.queueEvent {
                        try {
                            val payload = when (call.method) {
                                "clear" -> { reset(); emptyMap<String, Any?>() }
                                "confirm" -> confirm(call.argument<List<List<Double>>>("points") ?: emptyList())
                                "confirmLine" -> confirmLine(call.argument<List<List<Double>>>("points") ?: emptyList(), call.argument<Double>("length") ?: 300.0, call.argument<Boolean>("reverse") ?: false, call.argument<String>("direction"))
                                else -> measure(call.argument<List<List<Double>>>("points") ?: emptyList())
                            }
                            // Flutter method results must be answered on the main thread.
                            handler.post { result.success(payload) }
                        } catch (error: Exception) { handler.post { result.error("ar_geometry", error.message, null) } }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun getView(): View = surface
    fun resume() {
        // This is a no-op until Dart sends "ready". The session is created once and then reused.
        if (closed || !ready) return
        try {
            if (session == null) {
                if (!AREnginesApk.isAREngineApkReady(factory.activity)) throw IllegalArgumentException("请先安装或更新华为AR Engine服务")
                session = ARSession(factory.activity).also { created -> ARWorldTrackingConfig(created).apply { planeFindingMode = ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY; focusMode = ARConfigBase.FocusMode.AUTO_FOCUS; updateMode = ARConfigBase.UpdateMode.LATEST_CAMERA_IMAGE }.let(created::configure) }
            }
            session?.resume(); surface.onResume()
        } catch (error: Exception) { emit("state", mapOf("tracking" to false, "message" to "AR启动失败："+error.message)) }
    }
    /**
     * Clearing lastTracking makes the next frame report state again.
     */
    fun pause() { if (closed) return; surface.onPause(); session?.pause(); lastTracking = null; emit("state", mapOf("tracking" to false, "message" to "AR已暂停，请重新确认区域")) }
    /**
     * closed is set first so queued work and emits stop. Anchors are detached before the session
     * stops.
     */
    override fun dispose() { if (closed) return; closed = true; surface.onPause(); session?.pause(); anchors.forEach { it.detach() }; anchors.clear(); session?.stop(); session = null; channel.setMethodCallHandler(null); factory.huaweiViews.remove(this) }
    private fun emit(method: String, value: Map<String, Any?>) { handler.post { if (!closed && ready) channel.invokeMethod(method, value) } }
    private fun reset() { anchors.forEach { it.detach() }; anchors.clear(); ground = null; fixedPose = null }

    override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
        texture = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        program = GLES20.glCreateProgram(); GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "attribute vec2 p;attribute vec2 t;varying vec2 v;void main(){gl_Position=vec4(p,0.,1.);v=t;}")); GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES image;varying vec2 v;void main(){gl_FragColor=texture2D(image,v);}")); GLES20.glLinkProgram(program)
    }
    override fun onSurfaceChanged(unused: GL10?, width: Int, height: Int) { vw = width; vh = height; GLES20.glViewport(0,0,width,height) }
    override fun onDrawFrame(unused: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); if (closed) return; val current = session ?: return
        try {
            val displayRotation = factory.activity.windowManager.defaultDisplay.rotation
            current.setCameraTextureName(texture); current.setDisplayGeometry(displayRotation, vw, vh)
            // Both buffers are rewound before the transform. The frame is kept for later geometry
            // calls.
            val latest = current.update(); frame = latest; sourceUv.position(0); uv.position(0); latest.transformDisplayUvCoords(sourceUv, uv)
            GLES20.glUseProgram(program); GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture); GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"image"),0)
            val positionHandle = GLES20.glGetAttribLocation(program,"p"); val textureHandle = GLES20.glGetAttribLocation(program,"t"); vertices.position(0); uv.position(0); GLES20.glEnableVertexAttribArray(positionHandle); GLES20.glEnableVertexAttribArray(textureHandle); GLES20.glVertexAttribPointer(positionHandle,2,GLES20.GL_FLOAT,false,0,vertices); GLES20.glVertexAttribPointer(textureHandle,2,GLES20.GL_FLOAT,false,0,uv); GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4); GLES20.glDisableVertexAttribArray(positionHandle); GLES20.glDisableVertexAttribArray(textureHandle)
            val tracking = isTracking(latest, fixedPose)
            // Only changes are reported. Losing tracking drops the anchors and fixed pose, so the
            // region must be confirmed again.
            if (lastTracking != tracking) { lastTracking = tracking; if (!tracking) reset(); emit("state", mapOf("tracking" to tracking, "message" to if (tracking) "AR追踪正常，请确认地面区域" else "缓慢移动手机扫描地面；追踪中断需重选区域")) }
            // At most one frame is in flight, because waiting stays set until Dart answers "ack".
            // The 40 ms gap caps output at 25 frames per second.
            if (!tracking || !ready || waiting || System.currentTimeMillis()-lastImage < 40) return
            // No image is available for this frame yet, so the next draw tries again.
            val image = try { latest.acquireCameraImage() } catch (ignored: ARNotYetAvailableException) { return }
            image.use { source ->
                // Pack the YUV_420_888 planes into a tightly packed NV21 buffer (Y plane, then interleaved V/U).
                val width = source.width; val height = source.height; val nv21 = ByteArray(width*height*3/2); val y = source.planes[0]; val u = source.planes[1]; val v = source.planes[2]
                // Absolute reads through rowStride and pixelStride copy only pixel bytes and skip
                // row padding.
                repeat(height) { row -> repeat(width) { col -> nv21[row*width+col] = y.buffer.get(row*y.rowStride+col*y.pixelStride) } }
                // Each chroma row holds width/2 V/U pairs, which is width bytes, so row offsets
                // use width. Odd sizes drop the last column or row. For 640x480 the buffer holds
                // 307200 Y bytes plus 153600 chroma bytes.
                repeat(height/2) { row -> repeat(width/2) { col -> nv21[width*height+row*width+col*2] = v.buffer.get(row*v.rowStride+col*v.pixelStride); nv21[width*height+row*width+col*2+1] = u.buffer.get(row*u.rowStride+col*u.pixelStride) } }
                // View coordinates of the image corners (0,0), (1,0), (0,1), (1,1), flattened to
                // eight numbers, so the receiver can place image positions on screen.
                val map = listOf(Pair(0f,0f),Pair(1f,0f),Pair(0f,1f),Pair(1f,1f)).flatMap { point -> imageToView(point.first, point.second) }
                val cameraManager = factory.activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraId = cameraManager.cameraIdList.firstOrNull { cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
                val sensor = cameraId?.let { cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.SENSOR_ORIENTATION) } ?: 90
                // displayRotation counts quarter turns (0–3). With sensor 90, rotation 1 gives 0,
                // and rotation 3 gives (90 - 270 + 360) % 360 = 180. Without a back camera the
                // sensor is taken as 90.
                val rotation = (sensor - displayRotation*90 + 360) % 360
                waiting = true; lastImage = System.currentTimeMillis(); emit("frame", mapOf("bytes" to nv21, "width" to width, "height" to height, "stride" to width, "pixel" to 1, "rotation" to rotation, "format" to "nv21", "map" to map))
            }
        } catch (error: Exception) { if (lastTracking != false) { lastTracking = false; reset(); emit("state", mapOf("tracking" to false, "message" to "AR追踪不可用："+error.message)) } }
    }

    // Once a region is fixed, the camera has to stay close to the pose it had at that moment.
    private fun isTracking(frame: ARFrame, expected: ARPose?): Boolean {
        expected?.let {
            // The camera may move at most 0.04 from where it stood when the region was fixed.
            val a = it.translation; val b = frame.camera.pose.translation; if (sqrt(a.indices.sumOf { i -> (a[i]-b[i]).toDouble().pow(2.0) }) > 0.04) return false
            // For unit quaternions the absolute dot product is the cosine of half the angle
            // between them, and abs treats q and -q as one rotation. The check fails once the
            // camera turns more than 0.026 rad (1.5 degrees) from the fixed pose.
            val q = it.rotationQuaternion; val c = frame.camera.pose.rotationQuaternion; if (abs(q.indices.sumOf { i -> (q[i]*c[i]).toDouble() }) < cos(0.02617993877991494 / 2)) return false
        }
        return frame.camera.trackingState == ARTrackable.TrackingState.TRACKING && anchors.all { it.trackingState == ARTrackable.TrackingState.TRACKING }
    }
    // Maps a normalized camera-image point into normalized view coordinates using the transformed display UVs.
    private fun imageToView(x: Float, y: Float): List<Double> {
        // Vertices 2, 3 and 0 are the view's top-left, top-right and bottom-left corners. Their
        // UVs give an image-space origin and the image vectors for one view width (u) and one view
        // height (v). Cramer's rule solves point = origin + s*u + t*v and returns (s, t), measured
        // from the top-left. A near-zero determinant leaves no usable mapping. This reads uv as
        // last filled by onDrawFrame.
        val originX = uv.get(4); val originY = uv.get(5); val ux = uv.get(6)-originX; val uy = uv.get(7)-originY; val vx = uv.get(0)-originX; val vy = uv.get(1)-originY; val det = ux*vy-uy*vx; require(abs(det) > 1e-6) { "相机映射不可用" }; return listOf(((x-originX)*vy-(y-originY)*vx).toDouble()/det, (ux*(y-originY)-uy*(x-originX)).toDouble()/det)
    }
    /**
     * Follows subsumedBy to the plane that absorbed this one, so merged planes compare equal.
     */
    private fun root(plane: ARPlane): ARPlane = plane.subsumedBy?.let(::root) ?: plane
    private fun hit(p: List<Double>, required: ARPlane? = null): ARHitResult {
        require(p.size==2 && p.all { it.isFinite() && it in 0.0..1.0 }) { "点位必须位于画面内" }; val current = checkNotNull(frame) { "请先扫描地面" }; require(current.camera.trackingState==ARTrackable.TrackingState.TRACKING) { "追踪不足" }
        // The view-fraction point is scaled to pixels. The first hit inside an upward-facing
        // horizontal plane wins. When required is given, that plane must share its root, or the
        // root centers must lie within 0.02 in height.
        return current.hitTest((p[0]*vw).toFloat(), (p[1]*vh).toFloat()).firstOrNull { entry -> val trackable = entry.trackable as? ARPlane ?: return@firstOrNull false; trackable.type==ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING && trackable.isPoseInPolygon(entry.hitPose) && (required==null || root(trackable)==root(required) || abs(root(trackable).centerPose.translation[1]-root(required).centerPose.translation[1]) < 0.02f) } ?: throw IllegalStateException("此点未检测到同一地面，请继续扫描或调整点位")
    }

    // Intersects the camera ray through the screen point with the horizontal plane at the ground's height.
    private fun groundPoint(p: List<Double>, plane: ARPlane): FloatArray {
        require(p.size==2 && p.all { it.isFinite() && it in 0.0..1.0 }) { "点位必须位于画面内" }
        val current = checkNotNull(frame) { "请先扫描地面" }
        require(current.camera.trackingState==ARTrackable.TrackingState.TRACKING) { "地面追踪不足，请重新扫描" }
        val view = FloatArray(16); val clip = FloatArray(16); val vp = FloatArray(16); val inverse = FloatArray(16)
        current.camera.getViewMatrix(view, 0); current.camera.getProjectionMatrix(clip, 0, 0.01f, 100f); Matrix.multiplyMM(vp, 0, clip, 0, view, 0); require(Matrix.invertM(inverse, 0, vp, 0)) { "地面投影不可用" }
        fun unproject(z: Float): FloatArray {
            // Screen y grows downward while NDC y grows upward, hence 1 - 2y.
            val ndc = floatArrayOf((p[0]*2-1).toFloat(), (1-p[1]*2).toFloat(), z, 1f); val world = FloatArray(4); Matrix.multiplyMV(world, 0, inverse, 0, ndc, 0); require(abs(world[3]) > 1e-7f) { "请降低镜头角度对准地面" }; return floatArrayOf(world[0]/world[3], world[1]/world[3], world[2]/world[3])
        }
        val near = unproject(-1f); val far = unproject(1f); val dy = far[1]-near[1]; require(abs(dy) > 1e-5f) { "镜头过于水平，请向下对准地面" }
        // Uses the root plane's center height, so the point need not fall inside the detected
        // polygon. A t in (0, 1) keeps the hit between the near and far planes, in front of the
        // camera. With near y 1.40, far y -48.6 and ground 0, t = 0.028.
        val t = (root(plane).centerPose.translation[1]-near[1]) / dy; require(t > 0f && t < 1f) { "选点没有落在镜头前方地面" }
        // Points farther than 12 from the camera are rejected.
        val result = FloatArray(3) { index -> near[index] + (far[index]-near[index])*t }; require(sqrt(result.indices.sumOf { i -> ((result[i]-current.camera.pose.translation[i]).toDouble()).pow(2.0) }) < 12.0) { "地面距离过远，请靠近场地" }; return result
    }
    private fun confirmLine(input: List<List<Double>>, lengthCm: Double, reverse: Boolean, direction: String?): Map<String, Any?> {
        require(input.size==2 && lengthCm.isFinite() && lengthCm in 100.0..600.0) { "请设置起跳线两端及100—600厘米场地长度" }
        // Only the plane is used. It is tried at the first end, then the second, then the
        // midpoint, and only the midpoint's error propagates.
        val floor = try { hit(input[0]) } catch (_: Exception) { try { hit(input[1]) } catch (_: Exception) { hit(listOf((input[0][0]+input[1][0])/2, (input[0][1]+input[1][1])/2)) } }
        val plane = floor.trackable as ARPlane
        val p1 = groundPoint(input[0], plane); val p2 = groundPoint(input[1], plane); val width = hypot(p2[0]-p1[0], p2[2]-p1[2]); require(width in 0.30f..5.0f && abs(p1[1]-p2[1]) < 0.05f) { "起跳线应位于同一地面，宽30—500厘米" }
        // Unit normal of the line on the ground, first pointed away from the camera.
        var x = -(p2[2]-p1[2])/width; var z = (p2[0]-p1[0])/width; val camera = checkNotNull(frame).camera.pose.translation; val center = listOf((p1[0]+p2[0])/2,(p1[1]+p2[1])/2,(p1[2]+p2[2])/2); if ((center[0]-camera[0])*x + (center[2]-camera[2])*z < 0) { x=-x; z=-z }; if (reverse) { x=-x; z=-z }
        // Length in world units: 300 cm gives 3.0. Corners sit at the mean height of both ends.
        val distance = (lengthCm / 100.0).toFloat(); val y = (p1[1] + p2[1]) / 2f
        val view = FloatArray(16); val clip = FloatArray(16); val vp = FloatArray(16); checkNotNull(frame).camera.getViewMatrix(view, 0); checkNotNull(frame).camera.getProjectionMatrix(clip, 0, 0.01f, 100f); Matrix.multiplyMM(vp, 0, clip, 0, view, 0)
        // Projects to NDC with y negated, so +y points down the screen like the direction targets.
        // The direction check steps 0.15 along the normal and needs a screen cosine above 0.45 in
        // magnitude to the chosen axis. Because it runs after reverse, it decides the final sign.
        fun screen(pointX: Float, pointY: Float, pointZ: Float): FloatArray {
            val world = FloatArray(4); Matrix.multiplyMV(world, 0, vp, 0, floatArrayOf(pointX,pointY,pointZ,1f), 0); require(world[3] > 0.01f) { "请将起跳线放在镜头前方" }; return floatArrayOf(world[0]/world[3], -world[1]/world[3])
        }
        // An explicit on-screen direction overrides the normal's sign.
        direction?.let { name -> val target = when (name) { "left" -> floatArrayOf(-1f,0f); "right" -> floatArrayOf(1f,0f); "forward" -> floatArrayOf(0f,-1f); "back" -> floatArrayOf(0f,1f); else -> throw IllegalStateException("请选择有效跳跃方向") }; val midX=(p1[0]+p2[0])/2; val midZ=(p1[2]+p2[2])/2; val anchor=screen(midX,y,midZ); val ahead=screen(midX+x*.15f,y,midZ+z*.15f); val dx=ahead[0]-anchor[0]; val dy=ahead[1]-anchor[1]; val length=sqrt(dx*dx+dy*dy); require(length > 1e-4f) { "请调整手机角度" }; val dot=(dx*target[0]+dy*target[1])/length; require(abs(dot) > 0.45f) { "所选方向与起跳线不垂直，请重新放置起跳线两端" }; if (dot < 0f) { x=-x; z=-z } }
        // Anchor order matters: 0-1 is the take-off line and 3 lies along the normal from 0, as
        // measure expects.
        val corners = listOf(floatArrayOf(p1[0],y,p1[2]),floatArrayOf(p2[0],y,p2[2]),floatArrayOf(p2[0]+x*distance,y,p2[2]+z*distance),floatArrayOf(p1[0]+x*distance,y,p1[2]+z*distance))
        // Converts to view fractions with y down, so NDC (0.5, 0.5) becomes (0.75, 0.25).
        val preview = corners.map { corner -> val world = FloatArray(4); Matrix.multiplyMV(world,0,vp,0,floatArrayOf(corner[0],corner[1],corner[2],1f),0); require(world[3] > 0.01f) { "场地在镜头后方，请调整方向" }; listOf((world[0]/world[3]+1).toDouble()/2,(1-world[1]/world[3]).toDouble()/2).also { require(it[0].isFinite() && it[1].isFinite()) { "场地投影无效，请重新扫描地面" } } }
        // Every check above may throw, so the previous region is cleared only after all of them
        // pass. The fixed pose is what isTracking then compares against.
        reset(); ground = plane; fixedPose = checkNotNull(frame).camera.pose
        corners.forEach { corner -> anchors += checkNotNull(session).createAnchor(ARPose.makeTranslation(corner)) }
        return mapOf("width" to width*100.0, "length" to lengthCm, "points" to preview)
    }

    private fun confirm(points: List<List<Double>>): Map<String, Any?> {
        require(points.size == 4) { "请确认四个点" }
        val first = try { hit(points[0]) } catch (_: Exception) { throw IllegalStateException("第1点未检测到地面，请移动手机扫描后重选该点") }
        val plane = first.trackable as ARPlane
        // index counts from the second point, so index+2 is its 1-based number. Points 2–4 must
        // hit the first point's ground.
        val hits = ArrayList<ARHitResult>(); hits.add(first); points.drop(1).forEachIndexed { index,p -> try { hits.add(hit(p,plane)) } catch (_: Exception) { throw IllegalStateException("第${index+2}点未检测到同一地面，请扫描或移动该点") } }
        val t = hits.map { it.hitPose.translation }
        fun distance(a: FloatArray, b: FloatArray) = sqrt((a[0]-b[0]).pow(2)+(a[2]-b[2]).pow(2))
        val width = distance(t[0],t[1]); val length = distance(t[0],t[3]); val y = t.maxOf { it[1] } - t.minOf { it[1] }
        // Points run 0-1 along the width and 0-3 along the length, with 2 opposite 0. |cos| < 0.2
        // keeps the corner at 0 between about 78° and 102°, and opposite sides must agree within
        // 20%.
        require(width in 0.30f..5f && length in 1f..6f) { "区域宽度需30—500cm、长度100—600cm" }; require(y < 0.05f) { "四点必须在同一平面" }; val cos = ((t[1][0]-t[0][0])*(t[3][0]-t[0][0])+(t[1][2]-t[0][2])*(t[3][2]-t[0][2]))/(width*length); require(abs(cos) < 0.2f && abs(distance(t[2],t[3])-width)/width < 0.2f && abs(distance(t[1],t[2])-length)/length < 0.2f) { "区域不是地面矩形，请拖动四角校正" }
        reset(); ground = plane; fixedPose = checkNotNull(frame).camera.pose; hits.forEach { anchors += it.createAnchor() }
        return mapOf("width" to width*100.0, "length" to length*100.0)
    }
    // Distances are measured from the first edge (anchors 0-1) along its normal towards anchor 3.
    private fun measure(points: List<List<Double>>): Map<String, Any?> {
        require(anchors.size == 4 && anchors.all { it.trackingState == ARTrackable.TrackingState.TRACKING }) { "请重新确认AR区域" }
        // The normal of edge 0-1 is turned towards anchor 3, and length is anchor 3's distance
        // along it.
        val a = anchors[0].pose.translation; val b = anchors[1].pose.translation; val d = anchors[3].pose.translation; val widthVector = floatArrayOf(b[0]-a[0],b[2]-a[2]); val width = sqrt(widthVector[0].pow(2)+widthVector[1].pow(2)); var normalX = -widthVector[1]/width; var normalZ = widthVector[0]/width; if ((d[0]-a[0])*normalX+(d[2]-a[2])*normalZ < 0) { normalX = -normalX; normalZ = -normalZ }; val length = (d[0]-a[0])*normalX+(d[2]-a[2])*normalZ
        // x is the distance past the line along the normal, and y is the position along the line.
        // A point is accepted up to 0.15 beyond either end, up to 0.40 behind the line, and no
        // farther than length. An x of 2.35 returns 235.0.
        return mapOf("distances" to points.map { point -> val current = groundPoint(point, checkNotNull(ground) { "请重新扫描地面" }); val x = (current[0]-a[0])*normalX+(current[2]-a[2])*normalZ; val y = (current[0]-a[0])*widthVector[0]/width+(current[2]-a[2])*widthVector[1]/width; require(y >= -0.15 && y <= width+0.15 && x >= -0.40 && x <= length) { "落点不在确认区域内" }; x*100.0 })
    }

    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also { GLES20.glShaderSource(it, source); GLES20.glCompileShader(it) }
    companion object {
        fun availability(activity: Activity, install: Boolean): Map<String, Any> {
            return when (val availability = AREnginesApk.checkAvailability(activity)) {
                AREnginesApk.ARAvailability.SUPPORTED_INSTALLED -> mapOf("supported" to true, "message" to "华为AR Engine可用", "engine" to "huawei")
                AREnginesApk.ARAvailability.SUPPORTED_NOT_INSTALLED,
                AREnginesApk.ARAvailability.SUPPORTED_APK_TOO_OLD -> {
                    // Even after requesting install this reports unsupported, and AR mode is
                    // chosen again afterwards.
                    if (install) AREnginesApk.requestInstall(activity, true)
                    mapOf("supported" to false, "message" to "请按提示安装或更新华为AR Engine，完成后重新选择AR模式")
                }
                else -> mapOf("supported" to false, "message" to if (availability.isUnsupported) "当前系统的华为AR服务不兼容，请更新系统和AR服务，或使用刻度标定" else "华为AR服务检查中，请稍后重试（" + availability.name + "）")
            }
        }
        /**
         * Direct buffer in native order, 4 bytes per float, rewound so reads start at the first
         * value.
         */
        fun buffer(values: FloatArray) = ByteBuffer.allocateDirect(values.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }
    }
}
