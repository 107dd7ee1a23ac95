/* Stand-in for Flutter's PlatformViewFactory, which makes a PlatformView when Dart creates one. */
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, id: Int, args: Any?): PlatformView
}
