/*
 * Part of the MediaPipe stand-in (an ML runtime and models that no served package runs on the JVM).
 * Instead of a model, a landmarker takes the box of the pixels that differ clearly from the image's
 * corner colour and lays its landmarks out in that box by fixed proportions, visibility 1. A
 * uniform image gives none.
 */
package com.google.mediapipe.tasks.vision.core

import android.graphics.Color
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs

enum class RunningMode { VIDEO }

internal object BoxLandmarks {
    /** [layout] holds x, y proportions of the box for each landmark in turn. */
    fun find(image: MPImage, layout: FloatArray): List<List<NormalizedLandmark>> {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val corner = pixels[0]
        var left = width; var top = height; var right = -1; var bottom = -1
        for (y in 0 until height) for (x in 0 until width) {
            val pixel = pixels[y * width + x]
            val difference = abs(Color.red(pixel) - Color.red(corner)) + abs(Color.green(pixel) - Color.green(corner)) +
                abs(Color.blue(pixel) - Color.blue(corner))
            if (difference > 96) { left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y) }
        }
        if (right < 0) return emptyList()
        return listOf(List(layout.size / 2) {
            NormalizedLandmark((left + layout[it * 2] * (right - left)) / width, (top + layout[it * 2 + 1] * (bottom - top)) / height, 1f)
        })
    }
}
