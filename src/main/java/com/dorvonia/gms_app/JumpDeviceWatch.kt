/*
 * Watches the phone's sensors after Flutter calls "start" on "gms/jump_motion" and reports the
 * first sign that the phone has moved. Rotation-vector events are compared with the orientation
 * captured at the first event. Linear-acceleration events must stay above a threshold for a
 * stretch of time. On the first detection, watching stops and "moved" is sent once, and a new
 * "start" is needed to watch again.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

class JumpDeviceWatch(context: Context, messenger: BinaryMessenger) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val channel = MethodChannel(messenger, "gms/jump_motion")
    private var active = false
    /**
     * The reference orientation quaternion, taken from the first rotation event after start.
     */
    private var baseline: FloatArray? = null
    /**
     * Timestamp in nanoseconds at which the current run of strong acceleration began; 0 means
     * there is no run.
     */
    private var accelerating = 0L

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Clears earlier listeners and state, so a repeated "start" never registers
                    // twice or keeps an old baseline.
                    stop()
                    active = true
                    val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                    val linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
                    rotation?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                    linear?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                    // Reports true if at least one of the two sensors exists.
                    result.success(rotation != null || linear != null)
                }
                "stop" -> { stop(); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    fun stop() {
        active = false
        sensors.unregisterListener(this)
        baseline = null
        accelerating = 0L
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return
        val moved = if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val current = FloatArray(4)
            SensorManager.getQuaternionFromVector(current, event.values)
            val base = baseline ?: current.copyOf().also { baseline = it }
            // Dot product of two unit quaternions. It is taken as an absolute value because q and
            // −q stand for the same orientation.
            val dot = current.indices.sumOf { (current[it] * base[it]).toDouble() }
            // Rotated more than about 1.5 degrees away from the starting orientation: |dot| is the
            // cosine of half the angle, so it is compared with the cosine of 0.75 degrees.
            abs(dot) < cos(0.02617993877991494 / 2)
        } else {
            // Magnitude of the x, y and z linear acceleration in m/s², with gravity removed by
            // this sensor type.
            val magnitude = sqrt(event.values.take(3).fold(0.0) { sum, value -> sum + value.toDouble() * value })
            // Any sample at or below 1.3 m/s² breaks the run and skips the moved check.
            if (magnitude <= 1.3) {
                accelerating = 0L
                return
            }
            if (accelerating == 0L) accelerating = event.timestamp
            // Moved once strong acceleration has lasted more than 180 ms. For example, a run
            // starting at 1,000,000,000 ns triggers at the first event after 1,180,000,000 ns.
            event.timestamp - accelerating > 180_000_000L
        }
        if (moved) {
            // Stops before notifying, so at most one "moved" is sent per start.
            stop()
            channel.invokeMethod("moved", null)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
