/*
 * Private ARPose extensions that copy the translation (3 floats) or rotation quaternion (4 floats)
 * into a new array on each read.
 */
package com.dorvonia.gms_app

import com.huawei.hiar.ARPose

private val ARPose.translation: FloatArray
    get() = FloatArray(3).also { getTranslation(it, 0) }

private val ARPose.rotationQuaternion: FloatArray
    get() = FloatArray(4).also { getRotationQuaternion(it, 0) }
