/*
 * Part of the AR stand-ins (ARCore and Huawei AR Engine, an AR engine and a camera device that no
 * served package runs here). One flat floor at y = 0 and a camera held still 1.4 m above it,
 * looking 40 degrees down towards -z. View and projection come from android.opengl.Matrix; a hit
 * test casts the view ray through a pixel onto the floor.
 */
package com.google.ar.core

import android.opengl.Matrix
import kotlin.math.cos
import kotlin.math.sin

internal object FloorModel {
    private val pitch = Math.toRadians(-40.0)
    val eye = floatArrayOf(0f, 1.4f, 0f)
    /** The camera's rotation about x as a quaternion (x, y, z, w). */
    val rotation = floatArrayOf(sin(pitch / 2).toFloat(), 0f, 0f, cos(pitch / 2).toFloat())

    fun view(out: FloatArray, offset: Int) = Matrix.setLookAtM(out, offset, eye[0], eye[1], eye[2],
        eye[0], eye[1] + sin(pitch).toFloat(), eye[2] - cos(pitch).toFloat(), 0f, 1f, 0f)

    fun projection(out: FloatArray, offset: Int, near: Float, far: Float, width: Int, height: Int) =
        Matrix.perspectiveM(out, offset, 60f, width.toFloat() / height, near, far)

    /** The floor point under pixel (x, y) of a width × height view, or null if the ray misses it. */
    fun hit(x: Float, y: Float, width: Int, height: Int): FloatArray? {
        val view = FloatArray(16); val projection = FloatArray(16); val both = FloatArray(16); val inverse = FloatArray(16)
        view(view, 0); projection(projection, 0, 0.01f, 100f, width, height)
        Matrix.multiplyMM(both, 0, projection, 0, view, 0)
        Matrix.invertM(inverse, 0, both, 0)
        fun unproject(depth: Float) = FloatArray(4).also {
            Matrix.multiplyMV(it, 0, inverse, 0, floatArrayOf(2 * x / width - 1, 1 - 2 * y / height, depth, 1f), 0)
        }.let { floatArrayOf(it[0] / it[3], it[1] / it[3], it[2] / it[3]) }
        val near = unproject(-1f); val far = unproject(1f)
        val t = -near[1] / (far[1] - near[1])
        return if (t > 0f && t < 1f) FloatArray(3) { near[it] + (far[it] - near[it]) * t } else null
    }
}
