/*
 * Stand-in for MediaPipe's PoseLandmarker: one standing person of 33 landmarks (face, shoulders,
 * arms, hands, hips, knees, ankles, heels and feet) laid out in the box that BoxLandmarks finds.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.BoxLandmarks
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarker private constructor() : AutoCloseable {
    class PoseLandmarkerOptions private constructor() {
        /**
         * Each setter ignores its argument, and build keeps none of them, unlike MediaPipe's
         * builder, which carries the options into the landmarker.
         */
        class Builder {
            fun setBaseOptions(value: BaseOptions) = this
            fun setRunningMode(value: RunningMode) = this
            fun setNumPoses(value: Int) = this
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = PoseLandmarkerOptions()
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    class PoseLandmarkerResult internal constructor(private val poses: List<List<NormalizedLandmark>>) {
        fun landmarks() = poses
    }

    /**
     * The timestamp is ignored here, while MediaPipe requires it to increase from call to call.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long) = PoseLandmarkerResult(BoxLandmarks.find(image, LAYOUT))

    override fun close() {}

    companion object {
        private val LAYOUT = floatArrayOf(
            .5f, .06f, .52f, .05f, .54f, .05f, .56f, .05f, .48f, .05f, .46f, .05f, .44f, .05f, .58f, .06f, .42f, .06f,
            .53f, .08f, .47f, .08f, .7f, .2f, .3f, .2f, .8f, .35f, .2f, .35f, .85f, .48f, .15f, .48f,
            .86f, .52f, .14f, .52f, .85f, .53f, .15f, .53f, .83f, .5f, .17f, .5f, .62f, .52f, .38f, .52f,
            .62f, .74f, .38f, .74f, .62f, .95f, .38f, .95f, .6f, .98f, .4f, .98f, .66f, 1f, .34f, 1f)

        @JvmStatic fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker()
    }
}
