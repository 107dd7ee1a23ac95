/*
 * Part of the AR stand-ins (ARCore and Huawei AR Engine, whose camera is a device that can't run
 * here): the camera image a frame gives, a 640 × 480 YUV_420_888 picture of one solid colour. The
 * Y plane has a pixel stride of 1; the chroma planes share one interleaved V/U buffer, each with a
 * pixel stride of 2, as a phone camera gives them. Closing it does nothing.
 */
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

internal class CameraImage : Image() {
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }

    private val planes: Array<Image.Plane> = run {
        val luma = ByteArray(WIDTH * HEIGHT) { Y }
        val chroma = ByteArray(WIDTH * HEIGHT / 2) { if (it % 2 == 0) V else U }
        arrayOf(Plane(ByteBuffer.wrap(luma), WIDTH, 1),
            Plane(ByteBuffer.wrap(chroma, 1, chroma.size - 1).slice(), WIDTH, 2),
            Plane(ByteBuffer.wrap(chroma, 0, chroma.size - 1).slice(), WIDTH, 2))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = WIDTH
    override fun getHeight() = HEIGHT
    override fun getTimestamp() = 0L
    /** Hidden members that the framework's Image leaves abstract: no transform, default scaling. */
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}

    companion object {
        const val WIDTH = 640
        const val HEIGHT = 480
        /** A mid green: luma 0x70, blue-difference 0x50, red-difference 0x60. */
        const val Y: Byte = 0x70
        const val U: Byte = 0x50
        const val V: Byte = 0x60
    }
}
