/*
 * Stand-in for MediaPipe's HandLandmarker: one hand of 21 landmarks (wrist at the bottom, the five
 * fingers side by side, tips at the top) laid out in the box that BoxLandmarks finds.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.BoxLandmarks
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarker private constructor() : AutoCloseable {
    class HandLandmarkerOptions private constructor() {
        class Builder {
            fun setBaseOptions(value: BaseOptions) = this
            fun setRunningMode(value: RunningMode) = this
            fun setNumHands(value: Int) = this
            fun setMinHandDetectionConfidence(value: Float) = this
            fun setMinHandPresenceConfidence(value: Float) = this
            fun build() = HandLandmarkerOptions()
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    class HandLandmarkerResult internal constructor(private val hands: List<List<NormalizedLandmark>>) {
        fun landmarks() = hands
    }

    fun detectForVideo(image: MPImage, timestampMs: Long) = HandLandmarkerResult(BoxLandmarks.find(image, LAYOUT))

    override fun close() {}

    companion object {
        /** Wrist, then four joints of each finger from thumb to pinky. */
        private val LAYOUT = floatArrayOf(0.5f, 1f) + FloatArray(40) { if (it % 2 == 0) 0.1f + 0.2f * (it / 8) else 1f - 0.25f * (it / 2 % 4 + 1) }

        @JvmStatic fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker()
    }
}
