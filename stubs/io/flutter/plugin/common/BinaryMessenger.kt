/*
 * Stand-in for the Flutter engine's BinaryMessenger: no engine or Dart app runs here. It keeps each
 * channel's handler, lets whoever plays the Dart side call a channel and get the reply, and hands
 * every message that native code sends to Dart to that player. Values pass as Java objects.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Receives every invokeMethod: channel name, method and arguments. */
    var dart: (String, String, Any?) -> Unit = { _, _, _ -> }

    /** The Dart side calls [method] on [channel]; a channel without a handler is not implemented. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
