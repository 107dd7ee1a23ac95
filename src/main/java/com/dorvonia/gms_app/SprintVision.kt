/*
 * Runs pose detection on camera frames sent from Flutter over a method channel and replies with
 * per-person landmark summaries. Every request runs on one worker thread, the only code that
 * touches the detector, the timestamp counter and the preview bitmap, and each reply is posted
 * back to the main looper. A "frame" call converts NV21 bytes to a rotated bitmap, creates the
 * detector on first use, and keeps a 640-wide copy that "snapshot" returns as JPEG. "close" drops
 * the detector and the preview, and the next frame rebuilds them.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class SprintVision(context: Context, messenger: BinaryMessenger) {
    private val app = context.applicationContext
    /**
     * A single thread keeps frames in arrival order and serialises all access to the fields below.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var detector: PoseLandmarker? = null
    /**
     * Last timestamp given to the detector, in milliseconds; close resets it to zero.
     */
    private var sequence = 0L
    private var preview: Bitmap? = null

    init {
        MethodChannel(messenger, "gms/sprint_vision").setMethodCallHandler { call, result ->
            when (call.method) {
                "frame" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    val width = call.argument<Int>("width") ?: 0
                    val height = call.argument<Int>("height") ?: 0
                    val rotation = call.argument<Int>("rotation") ?: 0
                    worker.execute {
                        var source: Bitmap? = null
                        var oriented: Bitmap? = null
                        var image: MPImage? = null
                        try {
                            // The size check covers a full-size luma plane plus a half-size chroma
                            // plane: a 640x480 frame needs at least 640*480*3/2 = 460800 bytes.
                            require(bytes != null && width in 64..4096 && height in 64..4096 && bytes.size >= width * height * 3 / 2) { "需要NV21相机帧" }
                            if (detector == null) detector = PoseLandmarker.createFromOptions(app, PoseLandmarker.PoseLandmarkerOptions.builder()
                                .setBaseOptions(BaseOptions.builder().setModelAssetPath("pose_landmarker_lite.task").build())
                                .setRunningMode(RunningMode.VIDEO).setNumPoses(8)
                                .setMinPoseDetectionConfidence(0.55f).setMinPosePresenceConfidence(0.55f).setMinTrackingConfidence(0.60f).build())
                            // NV21 -> ARGB: Y plane followed by interleaved V/U at half resolution
                            val pixels = IntArray(width * height)
                            val ySize = width * height
                            for (y in 0 until height) for (x in 0 until width) {
                                val yv = (bytes[y * width + x].toInt() and 0xff) - 16
                                // One V/U pair serves each 2x2 block: for y=3, x=5 in a 640-wide
                                // frame the index is ySize + 1*640 + 2*2, because x/2*2 rounds x
                                // down to an even byte.
                                val uvIndex = ySize + y / 2 * width + x / 2 * 2
                                val v = (bytes[uvIndex].toInt() and 0xff) - 128
                                val u = (bytes[uvIndex + 1].toInt() and 0xff) - 128
                                val r = ((298 * yv + 409 * v + 128) shr 8).coerceIn(0, 255)
                                val g = ((298 * yv - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                                val b = ((298 * yv + 516 * u + 128) shr 8).coerceIn(0, 255)
                                pixels[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                            }
                            source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                            oriented = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true)
                            image = BitmapImageBuilder(oriented).build()
                            // Video mode needs strictly increasing timestamps, and taking the
                            // larger of the previous value plus one and the clock keeps them
                            // increasing even when two frames land in the same millisecond.
                            sequence = maxOf(sequence + 1, SystemClock.elapsedRealtime())
                            val detected = detector!!.detectForVideo(image, sequence)
                            // A person is dropped unless the lowest visibility among the six core
                            // landmarks reaches 0.55. The box spans only landmarks with visibility
                            // of at least 0.50, and "foot" is the mean ankle x with the larger
                            // ankle y.
                            val people = detected.landmarks().mapNotNull { p ->
                                // shoulders, hips and ankles must all be visible enough
                                val core = listOf(11, 12, 23, 24, 27, 28); val score = core.minOf { p[it].visibility().orElse(0f).toDouble() }
                                if (score < 0.55) null else {
                                    val visible = p.filter { it.visibility().orElse(0f) >= 0.50f }
                                    mapOf("confidence" to score,
                                        "box" to listOf(visible.minOf { it.x() }.toDouble(), visible.minOf { it.y() }.toDouble(), visible.maxOf { it.x() }.toDouble(), visible.maxOf { it.y() }.toDouble()),
                                        "foot" to listOf(listOf(p[27], p[28]).map { it.x().toDouble() }.average(), listOf(p[27], p[28]).maxOf { it.y() }.toDouble()),
                                        "torso" to listOf(11, 12, 23, 24).map { listOf(p[it].x().toDouble(), p[it].y().toDouble()) })
                                }
                            }
                            // Width is fixed at 640 and height keeps the aspect ratio, so a
                            // rotated 480x640 frame gives 640x853; maxOf stops the height from
                            // reaching zero.
                            preview?.recycle(); preview = Bitmap.createScaledBitmap(oriented, 640, maxOf(1, oriented.height * 640 / oriented.width), true)
                            // When no scaling is needed the same bitmap can come back, and the
                            // finally block would recycle it, so a separate copy is kept.
                            if (preview === oriented) preview = oriented.copy(Bitmap.Config.ARGB_8888, false)
                            main.post { result.success(people) }
                        } catch (error: Exception) {
                            main.post { result.error("sprint_vision", error.message, null) }
                        } finally {
                            // oriented is not recycled when it is the source bitmap itself, so one
                            // bitmap is never recycled twice.
                            image?.close(); if (oriented !== source) oriented?.recycle(); source?.recycle()
                        }
                    }
                }
                "snapshot" -> worker.execute {
                    // With no preview nothing is written, and the empty array is sent back as
                    // null.
                    val out = ByteArrayOutputStream(); preview?.compress(Bitmap.CompressFormat.JPEG, 65, out)
                    val bytes = out.toByteArray(); main.post { result.success(if (bytes.isEmpty()) null else bytes) }
                }
                "close" -> worker.execute { close(); main.post { result.success(null) } }
                else -> result.notImplemented()
            }
        }
    }

    private fun close() {
        detector?.close(); detector = null; preview?.recycle(); preview = null; sequence = 0L
    }

    fun destroy() {
        // The close task is queued before shutdown, so it still runs after any frames already
        // waiting.
        worker.execute { close() }; worker.shutdown()
    }
}
