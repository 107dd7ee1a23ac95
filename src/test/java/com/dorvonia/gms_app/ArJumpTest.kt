/*
 * Drives the AR jump platform view end to end, once with the ARCore view and once with the Huawei
 * one, chosen by the device maker. The view is its own GL renderer, so the test calls the surface
 * and draw callbacks itself and talks to the view over its per-view channel "gms/ar_jump/<id>". It
 * checks the state and camera frames the view sends, that a new frame goes out only after an ack,
 * and that floor points given as screen fractions become a confirmed area and landing distances at
 * 100 units per metre.
 */
package com.dorvonia.gms_app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class ArJumpTest {
    private val dart = Dart()

    /** Where the floor point (x, 0, z) shows in a 1080 × 1920 view, as 0..1 fractions. */
    private fun screen(x: Double, z: Double): List<Double> {
        // Reads the camera of a session after one update at display rotation 0 and 1080 × 1920,
        // and takes its view and projection matrices.
        val camera = Session(dart.activity).apply { setDisplayGeometry(0, 1080, 1920) }.update().camera
        val view = FloatArray(16); val projection = FloatArray(16); val both = FloatArray(16); val clip = FloatArray(4)
        camera.getViewMatrix(view, 0); camera.getProjectionMatrix(projection, 0, 0.01f, 100f)
        // both = projection × view, so multiplying a world point by it gives clip coordinates.
        Matrix.multiplyMM(both, 0, projection, 0, view, 0)
        Matrix.multiplyMV(clip, 0, both, 0, floatArrayOf(x.toFloat(), 0f, z.toFloat(), 1f), 0)
        // Dividing by w gives -1..1 device coordinates; x maps to (ndc + 1) / 2 and y is flipped
        // because screen y grows downward, so ndc (0, 0) gives (0.5, 0.5) and ndc y = 1 gives the
        // top edge, 0.
        return listOf((clip[0] / clip[3] + 1) / 2.0, (1 - clip[1] / clip[3]) / 2.0)
    }

    private fun measureArea(huawei: Boolean) {
        ShadowBuild.setManufacturer(if (huawei) "HUAWEI" else "Google")
        // The phone's back camera, whose sensor orientation turns the sent image.
        val backCamera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(backCamera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(backCamera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(dart.activity.getSystemService(CameraManager::class.java)).addCamera("0", backCamera)
        val availability = dart.call("gms/ar_jump", "availability", mapOf("install" to false)).value as Map<*, *>
        assertEquals(true, availability["supported"])
        // View id 7 gives this view the channel "gms/ar_jump/7" used by call below.
        val view = dart.activity.flutterEngine.platformViewsController.createView("gms/ar_jump", 7, null)
        assertEquals(if (huawei) HuaweiArJumpView::class.java else ArJumpView::class.java, view.javaClass)
        val renderer = view as GLSurfaceView.Renderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 1080, 1920)
        fun call(method: String, args: Map<String, Any>? = null) = dart.call("gms/ar_jump/7", method, args)
        // The view is told it is ready before the first frame is drawn.
        call("ready")
        renderer.onDrawFrame(null)
        Dart.idle()
        assertEquals(mapOf("tracking" to true, "message" to "AR追踪正常，请确认地面区域"), dart.sent.last { it.second == "state" }.third)
        fun frames() = dart.sent.filter { it.second == "frame" }.map { it.third as Map<*, *> }
        val frame = frames().single()
        assertEquals(listOf("nv21", 640, 480, 90), listOf(frame["format"], frame["width"], frame["height"], frame["rotation"]))
        val bytes = frame["bytes"] as ByteArray
        // NV21 at 640 × 480 holds 640 × 480 luma bytes plus half that again of chroma: 307,200 ×
        // 1.5 = 460,800.
        assertEquals(460_800, bytes.size)
        assertTrue(bytes.take(640 * 480).all { it == 0x70.toByte() })
        assertEquals(listOf(0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, 1.0), frame["map"])
        // A second draw with no ack in between sends no new frame, so only one frame is out at a
        // time.
        renderer.onDrawFrame(null)
        Dart.idle()
        assertEquals(1, frames().size)
        call("ack")
        // Thread.sleep spends real time, not the looper clock; after the ack and this pause, the
        // next draw sends a second frame.
        Thread.sleep(40)
        renderer.onDrawFrame(null)
        Dart.idle()
        assertEquals(2, frames().size)

        // A 1 m × 2 m floor rectangle from 2 to 4 m ahead, given as near-left, near-right,
        // far-right, far-left.
        val corners = listOf(screen(-0.5, -2.0), screen(0.5, -2.0), screen(0.5, -4.0), screen(-0.5, -4.0))
        val area = call("confirm", mapOf("points" to corners)).value as Map<*, *>
        // 1 m across gives 100 and 2 m deep gives 200, each within 1.
        assertEquals(100.0, area["width"] as Double, 1.0)
        assertEquals(200.0, area["length"] as Double, 1.0)
        // The landing at z = -3 is 1 m past the near edge at z = -2, hence 100.
        val landing = call("measure", mapOf("points" to listOf(screen(0.1, -3.0)))).value as Map<*, *>
        assertEquals(100.0, (landing["distances"] as List<*>).single() as Double, 1.0)
        // z = -4.5 lies beyond the far edge at -4, so the point is outside the area.
        assertEquals("落点不在确认区域内", call("measure", mapOf("points" to listOf(screen(0.0, -4.5)))).message)
        // An x fraction of 1.5 is outside the 0..1 view and is refused before any floor lookup.
        assertEquals("点位必须位于画面内", call("measure", mapOf("points" to listOf(listOf(1.5, 0.5)))).message)
        // Moving the far-right corner out to x = 1.2 makes a trapezoid on the floor, which confirm
        // refuses.
        val skewed = listOf(screen(-0.5, -2.0), screen(0.5, -2.0), screen(1.2, -4.0), screen(-0.5, -4.0))
        assertEquals("区域不是地面矩形，请拖动四角校正", call("confirm", mapOf("points" to skewed)).message)

        // confirmLine builds a four-point area from two near points and a given length; the width
        // is measured from the points, while the length is returned exactly as given.
        val line = call("confirmLine", mapOf("points" to listOf(screen(-0.5, -2.0), screen(0.5, -2.0)), "length" to 300.0)).value as Map<*, *>
        assertEquals(100.0, line["width"] as Double, 1.0)
        assertEquals(300.0, line["length"])
        val far = screen(0.5, -5.0)
        val points = line["points"] as List<*>
        assertEquals(4, points.size)
        // The third point sits at the screen height of z = -5, which is 3 m past the line at z =
        // -2, so a length of 300 reaches 3 m.
        assertEquals(far[1], (points[2] as List<*>)[1] as Double, 0.01)
        // clear answers with an empty map and drops the area, so the measure that follows asks for
        // the area to be confirmed again.
        assertEquals(emptyMap<String, Any>(), call("clear").value)
        assertEquals("请重新确认AR区域", call("measure", mapOf("points" to listOf(screen(0.0, -3.0)))).message)

        assertEquals(null, call("close").value)
        // Once closed, the per-view channel no longer has a handler, so ready comes back as not
        // implemented.
        assertFalse(call("ready").implemented)
    }

    @Test
    fun arCoreViewMeasuresALanding() = measureArea(huawei = false)

    @Test
    fun huaweiViewMeasuresALanding() = measureArea(huawei = true)
}
