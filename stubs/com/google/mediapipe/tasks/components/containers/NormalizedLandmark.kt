/* Stand-in for MediaPipe's NormalizedLandmark: a point in 0..1 image fractions with a visibility. */
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark internal constructor(private val x: Float, private val y: Float, private val visibility: Float) {
    fun x() = x
    fun y() = y
    fun visibility(): Optional<Float> = Optional.of(visibility)
}
