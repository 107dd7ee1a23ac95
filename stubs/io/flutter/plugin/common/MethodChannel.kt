/* Stand-in for Flutter's MethodChannel, joined to the stand-in BinaryMessenger. */
package io.flutter.plugin.common

/**
 * Takes no codec, unlike Flutter's MethodChannel, which also accepts a MethodCodec and otherwise
 * uses StandardMethodCodec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)
}
