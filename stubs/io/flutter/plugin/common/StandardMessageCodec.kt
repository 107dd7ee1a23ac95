/* Stand-in for Flutter's StandardMessageCodec: values pass as Java objects, so it encodes nothing. */
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
