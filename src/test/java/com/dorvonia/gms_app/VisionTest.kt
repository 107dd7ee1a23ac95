/*
 * Feeds made-up NV21 camera frames to the gms/reach_vision and gms/sprint_vision channels. It
 * checks the ends of a red board, a sampled colour, OCR tiles, JPEG previews, and one dark
 * figure's box, foot and torso. It also sends sensor events through the shadow SensorManager and
 * counts the gms/jump_motion moved messages the bridge sends back.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VisionTest {
    private val dart = Dart()

    /** An NV21 frame of [width] × [height]: grey, with the YUV colour [inside] where [inBox] holds (2 × 2 blocks). */
    private fun nv21(width: Int, height: Int, inside: IntArray = intArrayOf(128, 128, 128), inBox: (Int, Int) -> Boolean = { _, _ -> false }): ByteArray {
        // The Y plane takes width × height bytes, followed by one V,U pair per 2 × 2 block at
        // width × height + y / 2 × width + x / 2 × 2. For 160 × 120 that is 28800 bytes in all,
        // and pixel (33, 57) writes its pair at 19200 + 28 × 160 + 32 = 23712.
        val bytes = ByteArray(width * height * 3 / 2)
        for (y in 0 until height) for (x in 0 until width) {
            val yuv = if (inBox(x, y)) inside else intArrayOf(128, 128, 128)
            bytes[y * width + x] = yuv[0].toByte()
            val chroma = width * height + y / 2 * width + x / 2 * 2
            bytes[chroma] = yuv[2].toByte()
            bytes[chroma + 1] = yuv[1].toByte()
        }
        return bytes
    }

    /**
     * Y 90, U 100, V 211 comes to about R 206, G 40, B 40 by the usual BT.601 formulas, which the
     * bounds of the sampled colour accept.
     */
    private val red = intArrayOf(90, 100, 211)
    /**
     * The board spans x 32 to 127 and y 56 to 63. Its ends therefore lie at 32/160 = 0.2 and
     * 128/160 = 0.8 across, and near 60/120 = 0.5 down.
     */
    private val board = nv21(160, 120, red) { x, y -> x in 32 until 128 && y in 56 until 64 }
    /**
     * True when the bytes begin with the JPEG start marker FF D8.
     */
    private fun jpeg(value: Any?) = (value as ByteArray).let { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }

    private fun reach(vararg args: Pair<String, Any>) =
        dart.call("gms/reach_vision", "frame", mapOf("bytes" to board, "width" to 160, "height" to 120) + args)

    @Test
    fun reachFindsTheBoardEndsAlongTheAxis() {
        val frame = reach().value as Map<*, *>
        val found = frame["board"] as Map<*, *>
        val low = found["low"] as List<*>
        val high = found["high"] as List<*>
        assertEquals(0.2, low[0] as Double, 0.03)
        assertEquals(0.8, high[0] as Double, 0.03)
        assertEquals(0.5, low[1] as Double, 0.01)
        assertTrue(jpeg(dart.call("gms/reach_vision", "snapshot").value))
    }

    @Test
    fun reachModesAndShortFrames() {
        val sampled = reach("samplePoint" to listOf(0.5, 0.5)).value as Int
        assertTrue(Color.red(sampled) > 180 && Color.green(sampled) < 60 && Color.blue(sampled) < 60)
        val tiles = reach("ocrTiles" to true).value as List<*>
        assertEquals(6, tiles.size)
        assertTrue(tiles.all { jpeg((it as Map<*, *>)["bytes"]) })
        assertTrue(jpeg(reach("previewOnly" to true).value))
        // A 160 × 120 NV21 frame needs 28800 bytes, so 100 bytes fail with code reach.
        val short = dart.call("gms/reach_vision", "frame", mapOf("bytes" to ByteArray(100), "width" to 160, "height" to 120))
        assertEquals("reach" to "相机帧格式无效", short.code to short.message)
    }

    @Test
    fun sprintFindsAPersonWithBoxFootAndTorso() {
        // A dark figure (Y 40, neutral chroma) fills x 32 to 63 and y 20 to 139 of a 96 × 160
        // frame. The box should sit inside those edges, with its bottom near 139/160 ≈ 0.87.
        val figure = nv21(96, 160, intArrayOf(40, 128, 128)) { x, y -> x in 32 until 64 && y in 20 until 140 }
        val people = dart.call("gms/sprint_vision", "frame", mapOf("bytes" to figure, "width" to 96, "height" to 160)).value as List<*>
        val person = people.single() as Map<*, *>
        assertEquals(1.0, person["confidence"] as Double, 0.001)
        val box = (person["box"] as List<*>).map { it as Double }
        assertTrue(box[0] > 32 / 96.0 && box[1] > 20 / 160.0 && box[2] < 64 / 96.0 && box[0] < box[2] && box[1] < box[3])
        assertEquals(139 / 160.0, box[3], 0.01)
        assertTrue((person["foot"] as List<*>)[1] as Double in 0.8..box[3])
        assertEquals(4, (person["torso"] as List<*>).size)
        assertTrue(jpeg(dart.call("gms/sprint_vision", "snapshot").value))
        val uniform = nv21(96, 160)
        // A uniform frame yields no people. The same bytes given as 32 pixels wide are refused
        // with code sprint_vision.
        assertEquals(emptyList<Any>(), dart.call("gms/sprint_vision", "frame", mapOf("bytes" to uniform, "width" to 96, "height" to 160)).value)
        assertEquals("sprint_vision", dart.call("gms/sprint_vision", "frame", mapOf("bytes" to uniform, "width" to 32, "height" to 160)).code)
    }

    private val sensors get() = dart.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun send(sensor: Sensor, millis: Long, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(millis * 1_000_000).setValues(values).build())

    private fun moves() = dart.sent.count { it.first == "gms/jump_motion" && it.second == "moved" }

    @Test
    fun jumpMotionReportsHeldAccelerationOnce() {
        // start answers false while no linear acceleration sensor exists, and true once one is
        // added.
        assertEquals(false, dart.call("gms/jump_motion", "start").value)
        val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { shadowOf(sensors).addSensor(it) }
        assertEquals(true, dart.call("gms/jump_motion", "start").value)
        send(linear, 0, 2f, 0f, 0f)
        send(linear, 100, 0f, 0.5f, 0f)
        send(linear, 200, 0f, 2f, 0f)
        send(linear, 300, 0f, 0f, 2f)
        // Strong readings on changing axes, and a weak one, send nothing. The same strong x
        // reading at 390 ms and again at 500 ms sends one moved.
        assertEquals(0, moves())
        send(linear, 390, 2f, 0f, 0f)
        send(linear, 500, 2f, 0f, 0f)
        assertEquals(1, moves())
    }

    @Test
    fun jumpMotionReportsATurn() {
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
        dart.call("gms/jump_motion", "start")
        // Builds a quaternion for a turn about z from the sine and cosine of half the angle. A 1°
        // turn sends nothing, 2° sends one moved, and going on to 5° sends no second one.
        fun turn(degrees: Double) = Math.toRadians(degrees / 2).let { floatArrayOf(0f, 0f, sin(it).toFloat(), cos(it).toFloat()) }
        send(rotation, 0, *turn(0.0))
        send(rotation, 10, *turn(1.0))
        assertEquals(0, moves())
        send(rotation, 20, *turn(2.0))
        assertEquals(1, moves())
        send(rotation, 30, *turn(5.0))
        assertEquals(1, moves())
    }
}
