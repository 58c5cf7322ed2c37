// Stand-in for the Flutter embedding, which no registry serves: only the members this app calls.
// Keeps the handler set for each channel name; send plays the Dart side, delivering a call to the
// channel's handler. A channel with no handler answers notImplemented, as Flutter's does.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
