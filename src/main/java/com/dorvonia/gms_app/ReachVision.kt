/*
 * Serves the Flutter method channel "gms/reach_vision" by analysing camera frames sent as NV21
 * bytes. Each frame is converted to a rotated ARGB bitmap on a single worker thread. The call's
 * arguments then choose one result: six upscaled OCR tiles, a median-sampled colour, a full JPEG,
 * or a full analysis of fingertip positions plus the segment of a board-coloured strip along a
 * caller-given axis. The landmarker and the last preview are touched only inside worker tasks, so
 * they need no locking. Results are posted back to the main looper, and "snapshot", "close" and
 * destroy read or release that shared state.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The channel handler is registered on construction, so the owner must call destroy to release the
 * landmarker, the preview and the executor.
 */
class ReachVision(context: Context, messenger: BinaryMessenger) {
  private val app = context.applicationContext
  /**
   * A single thread runs frames strictly in arrival order, so a slow analysis delays every later
   * call.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Created on the first full-analysis frame and reset to null by close, so the next such frame
   * builds a new one.
   */
  private var hands: HandLandmarker? = null
  /**
   * A scaled copy of the last fully analysed frame, owned here; each analysis replaces and
   * recycles it, and snapshot encodes it.
   */
  private var preview: Bitmap? = null

  init {
    val channel = MethodChannel(messenger, "gms/reach_vision")
    channel.setMethodCallHandler(::handleCall)
  }

  /**
   * The cleanup is queued before shutdown, so it still runs after any frames already waiting.
   */
  fun destroy() {
    worker.execute {
      hands?.close()
      hands = null
      preview?.recycle()
      preview = null
    }
    worker.shutdown()
  }

  private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
    // Unlike destroy, close leaves the executor running, so later frames can recreate the
    // landmarker.
    if (call.method == "close") {
      worker.execute {
        hands?.close()
        hands = null
        preview?.recycle()
        preview = null
        main.post { result.success(null) }
      }
      return
    }
    // With no preview, compress is skipped and an empty byte array is returned; a JPEG over 38000
    // bytes is replaced by null.
    if (call.method == "snapshot") {
      worker.execute {
        val output = ByteArrayOutputStream()
        preview?.compress(Bitmap.CompressFormat.JPEG, 55, output)
        val bytes = output.toByteArray()
        main.post {
          result.success(if (bytes.size <= 38000) bytes else null)
        }
      }
      return
    }
    if (call.method != "frame") {
      result.notImplemented()
      return
    }

    // bytes, width and height are required, while axis defaults to a horizontal line through the
    // middle, (0, 0.5) to (1, 0.5), in normalised coordinates.
    val bytes = call.argument<ByteArray>("bytes")!!
    val width = call.argument<Number>("width")!!.toInt()
    val height = call.argument<Number>("height")!!.toInt()
    val rotation = call.argument<Int>("rotation") ?: 0
    @Suppress("UNCHECKED_CAST")
    val axis = call.argument<List<Number>>("axis")
      ?: listOf(0.0, 0.5, 1.0, 0.5)

    worker.execute {
      // Declared outside the try so the finally block can release them whichever branch returns.
      var source: Bitmap? = null
      var mpImage: MPImage? = null
      try {
        // NV21 needs a full luma plane plus half as many chroma bytes, e.g. 640x480 needs 307200 +
        // 153600 = 460800 bytes.
        require(
          width > 0 &&
          height > 0 &&
          bytes.size >= width * height * 3 / 2
        ) { "相机帧格式无效" }
        val pixels = IntArray(width * height)
        // NV21 (Y plane followed by interleaved V/U) to ARGB
        for (yIndex in 0 until height) {
          for (xIndex in 0 until width) {
            val yv = (bytes[yIndex * width + xIndex].toInt() and 255) - 16
            // Each 2x2 luma block shares one V/U pair, e.g. x=5, y=3 at width 640 reads 307200 +
            // 640 + 4 = 307844.
            val cIndex = width * height + (yIndex / 2) * width + (xIndex / 2) * 2
            val v = (bytes[cIndex].toInt() and 255) - 128
            val u = (bytes[cIndex + 1].toInt() and 255) - 128
            // Integer BT.601 conversion scaled by 256, where adding 128 before shr 8 rounds; Y=235
            // with neutral chroma gives (65262 + 128) shr 8 = 255, white.
            val c = yv * 298
            val red = ((c + 409 * v + 128) shr 8).coerceIn(0, 255)
            val green = ((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
            val blue = ((c + 516 * u + 128) shr 8).coerceIn(0, 255)
            pixels[yIndex * width + xIndex] =
              (255 shl 24) or (red shl 16) or (green shl 8) or blue
          }
        }
        val raw = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // Rotating by 90 or 270 swaps width and height, and when the matrix changes nothing
        // createBitmap can return raw itself, hence the identity check.
        source = Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true)
        if (source !== raw) raw.recycle()

        if (call.argument<Boolean>("ocrTiles") == true) {
          // Left/centre/right vertical halves, then top/middle/bottom horizontal halves, upscaled 2x
          val tiles = mutableListOf<Map<String, Any>>()
          // x1 and y1 are used as tile width and height, not end coordinates; for a 480-wide frame
          // at offset 0.25 the tile starts at x=120, is 240 wide, and is reported as x 0.25, width
          // 0.5, 480 pixels wide.
          listOf(false, true).forEach { horizontal ->
            listOf(0.0, 0.25, 0.5).forEach { offset ->
              val x0 = if (horizontal) 0 else (source.width * offset).toInt()
              val y0 = if (horizontal) (source.height * offset).toInt() else 0
              val x1 = if (horizontal) source.width else source.width / 2
              val y1 = if (horizontal) source.height / 2 else source.height
              val tile = Bitmap.createBitmap(source, x0, y0, x1, y1)
              var output: Bitmap? = null
              try {
                output = Bitmap.createScaledBitmap(tile, x1 * 2, y1 * 2, true)
                val data = ByteArrayOutputStream()
                output.compress(Bitmap.CompressFormat.JPEG, 95, data)
                tiles += mapOf(
                  "bytes" to data.toByteArray(),
                  "x" to x0.toDouble() / source.width,
                  "y" to y0.toDouble() / source.height,
                  "width" to x1.toDouble() / source.width,
                  "height" to y1.toDouble() / source.height,
                  "pixelsWidth" to x1 * 2,
                  "pixelsHeight" to y1 * 2
                )
              } finally {
                // These guards keep a bitmap that is still referenced from being recycled here;
                // source itself is released by the outer finally.
                if (output != tile && output != source) output?.recycle()
                if (tile !== source) tile.recycle()
              }
            }
          }
          // Tile requests skip colour sampling and hand analysis, and the finally block still runs
          // after return@execute.
          main.post { result.success(tiles) }
          return@execute
        }

        val samplePoint = call.argument<List<Number>>("samplePoint")
        // The point is normalised and clamped into the frame, and the median is taken per channel
        // over up to 5x5 pixels, only 3x3 at a corner, so the result may match no single pixel.
        if (samplePoint != null && samplePoint.size == 2) {
          val sx = (samplePoint[0].toDouble() * source.width)
            .toInt()
            .coerceIn(0, source.width - 1)
          val sy = (samplePoint[1].toDouble() * source.height)
            .toInt()
            .coerceIn(0, source.height - 1)
          val reds = mutableListOf<Int>()
          val greens = mutableListOf<Int>()
          val blues = mutableListOf<Int>()
          for (yOffset in max(0, sy - 2)..min(source.height - 1, sy + 2)) {
            for (xOffset in max(0, sx - 2)..min(source.width - 1, sx + 2)) {
              val color = source.getPixel(xOffset, yOffset)
              reds += Color.red(color)
              greens += Color.green(color)
              blues += Color.blue(color)
            }
          }
          reds.sort()
          greens.sort()
          blues.sort()
          val sampled = Color.rgb(
            reds[reds.size / 2],
            greens[greens.size / 2],
            blues[blues.size / 2]
          )
          main.post { result.success(sampled) }
          return@execute
        }

        // Returns the full-resolution rotated frame without updating the stored preview.
        if (call.argument<Boolean>("previewOnly") == true) {
          val data = ByteArrayOutputStream()
          source.compress(Bitmap.CompressFormat.JPEG, 90, data)
          val jpeg = data.toByteArray()
          main.post { result.success(jpeg) }
          return@execute
        }

        // VIDEO mode needs increasing timestamps, which elapsedRealtime supplies on this single
        // thread; up to two hands are reported, each at confidence 0.7 or above.
        if (hands == null) {
          val baseOptions = BaseOptions.builder().setModelAssetPath(
            "hand_landmarker.task"
          ).build()
          val options = HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.VIDEO)
            .setNumHands(2)
            .setMinHandDetectionConfidence(0.7f)
            .setMinHandPresenceConfidence(0.7f)
            .build()
          hands = HandLandmarker.createFromOptions(app, options)
        }
        mpImage = BitmapImageBuilder(source).build()
        val detected = hands!!.detectForVideo(
          mpImage,
          SystemClock.elapsedRealtime()
        ).landmarks()
        // Fingertip landmarks (index, middle, ring, pinky) of each hand
        val handJoints = detected.map { hand ->
          listOf(8, 12, 16, 20).map { index ->
            listOf(hand[index].x().toDouble(), hand[index].y().toDouble())
          }
        }

        val x1 = axis[0].toDouble()
        val y1 = axis[1].toDouble()
        val dx = axis[2].toDouble() - x1
        val dy = axis[3].toDouble() - y1
        // Clamping keeps the divisions below finite when both axis endpoints coincide.
        val length = hypot(dx, dy).coerceAtLeast(0.001)
        val hsv = FloatArray(3)
        // Dart sends large ints as Long, so toInt keeps the low 32 ARGB bits; the default is
        // opaque red.
        val board = (call.argument<Number>("boardColor")?.toLong() ?: 0xFFFF2020).toInt()
        Color.colorToHSV(board, hsv)
        val colorHsv = FloatArray(3)
        // Mark 4x4 cells near the axis whose colour matches the board colour
        val cell = 4
        // Only the top-left pixel of each 4x4 cell is tested, and leftover edge pixels beyond a
        // whole cell are ignored.
        val columns = source.width / cell
        val rows = source.height / cell
        val matches = BooleanArray(columns * rows)
        val map = IntArray(source.width * source.height)
        source.getPixels(map, 0, source.width, 0, 0, source.width, source.height)
        for (y in 0 until rows) {
          for (x in 0 until columns) {
            val u = x.toDouble() / columns
            val v = y.toDouble() / rows
            // ortho is the perpendicular distance from the axis line; fraction is 0 at the axis
            // start and 1 at its end.
            val ortho = abs((u - x1) * dy - (v - y1) * dx) / length
            val fraction = ((u - x1) * dx + (v - y1) * dy) / (length * length)
            // Cells further than 0.14 from the axis, or more than 10% beyond either end, are
            // skipped in normalised units.
            if (ortho > 0.14 || fraction < -0.1 || fraction > 1.1) continue
            Color.colorToHSV(map[y * cell * source.width + x * cell], colorHsv)
            val hueDiff = min(abs(colorHsv[0] - hsv[0]), 360f - abs(colorHsv[0] - hsv[0]))
            // A saturated board colour matches on hue within 22 degrees with wraparound (355 vs 5
            // gives 10); a grey board matches on brightness within 0.16 and low saturation.
            matches[y * columns + x] = when {
              hsv[1] > 0.25f -> hueDiff < 22f && colorHsv[1] > 0.3f && colorHsv[2] > 0.18f
              else -> abs(colorHsv[2] - hsv[2]) < 0.16f && colorHsv[1] < 0.28f
            }
          }
        }
        // Flood fill to find the largest connected component; runnerUp tracks the runner-up size
        var best = listOf<Int>()
        var runnerUp = 0
        val queue = IntArray(matches.size)
        for (start in matches.indices) {
          if (!matches[start]) continue
          var size = 0
          queue[size++] = start
          matches[start] = false
          var read = 0
          while (read < size) {
            val index = queue[read++]
            val x = index % columns
            val y = index / columns
            for (candidate in intArrayOf(
              if (x > 0) index - 1 else -1,
              if (x + 1 < columns) index + 1 else -1,
              if (y > 0) index - columns else -1,
              if (y + 1 < rows) index + columns else -1
            )) {
              if (candidate >= 0 && matches[candidate]) {
                matches[candidate] = false
                queue[size++] = candidate
              }
            }
          }
          if (size > best.size) {
            runnerUp = best.size
            best = queue.take(size)
          } else {
            runnerUp = max(runnerUp, size)
          }
        }
        // Keeps only cells of the largest region within 0.018 of the axis, then projects them onto
        // the axis as distances from its start.
        val component = best.filter { index ->
          val u = (index % columns).toDouble() / columns
          val v = (index / columns).toDouble() / rows
          abs((u - x1) * dy - (v - y1) * dx) / length <= 0.018
        }
        val projections = component.map { index ->
          val u = (index % columns).toDouble() / columns
          val v = (index / columns).toDouble() / rows
          ((u - x1) * dx / length) + ((v - y1) * dy / length)
        }.sorted()
        // Needs 12 cells, 6 of them near the line, and a runner-up of at most 65% of best, e.g.
        // best 20 accepts runnerUp 13 but not 14.
        val plausible = best.size >= 12 &&
          component.size >= 6 &&
          runnerUp <= best.size * 0.65
        val boardResult = if (plausible) {
          // Taking the 1st and 99th percentiles trims outliers, e.g. 50 projections use indices 0
          // and 49; "pixels" counts cells, not pixels.
          val lowProjection = projections[(projections.size * 0.01).toInt()]
          val highProjection = projections[(projections.size * 0.99).toInt()]
          mapOf(
            "low" to listOf(
              x1 + dx / length * lowProjection,
              y1 + dy / length * lowProjection
            ),
            "high" to listOf(
              x1 + dx / length * highProjection,
              y1 + dy / length * highProjection
            ),
            "pixels" to best.size
          )
        } else null

        // The longer side is scaled to 360, e.g. 480x640 becomes 270x360; if no scaling happens
        // source is copied, because source is recycled in finally.
        val displayScale = 360.0 / max(source.width, source.height)
        val displayWidth = (source.width * displayScale).toInt().coerceAtLeast(1)
        val displayHeight = (source.height * displayScale).toInt().coerceAtLeast(1)
        val displayBitmap = Bitmap.createScaledBitmap(
          source,
          displayWidth,
          displayHeight,
          true
        )
        val display = displayBitmap.takeUnless { it === source }
          ?: requireNotNull(source.copy(Bitmap.Config.ARGB_8888, false))
        preview?.recycle()
        preview = display
        // Captured on the worker so the posted lambda never reads source after it is recycled.
        val sourceWidth = source.width
        val sourceHeight = source.height
        main.post {
          result.success(
            mapOf(
              "hands" to handJoints,
              "board" to boardResult,
              "width" to sourceWidth,
              "height" to sourceHeight
            )
          )
        }
      } catch (error: Exception) {
        // Any exception in the worker, including the frame size check, is reported as a "reach"
        // error.
        main.post { result.error("reach", error.message, null) }
      } finally {
        // Nested so source is still recycled if closing the image throws.
        try {
          mpImage?.close()
        } finally {
          if (source != null && !source.isRecycled) source.recycle()
        }
      }
    }
  }
}
