/* Stand-in for MediaPipe's MPImage and BitmapImageBuilder: an image that wraps one Bitmap. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap) : AutoCloseable {
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
