/* Stand-in for MediaPipe's BaseOptions: keeps the model path it is given; no model file is read. */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder {
        private var path: String? = null
        fun setModelAssetPath(value: String) = apply { path = value }
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
