package com.oblenia.exam

import android.os.Looper
import android.view.WindowInsetsController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

// The Dart side's part: a call sent on one of the app's channels, and the answer it gets.
class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    private var text = "no answer"

    override fun success(result: Any?) {
        value = result
        text = "$result"
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        text = "error $errorCode: $errorMessage"
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        text = "not implemented"
        done = true
    }

    override fun toString() = text
}

/** Sends [method] on the channel com.oblenia.exam/[channel], running the main looper until the answer comes. */
fun MainActivity.call(channel: String, method: String): Answer {
    val answer = Answer()
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.oblenia.exam/$channel", MethodCall(method), answer)
    val until = System.currentTimeMillis() + 5000
    while (!answer.done && System.currentTimeMillis() < until) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return answer
}

/**
 * Whether hideSystemUi has run: the bars come back only by a swipe. (Without the system's insets
 * controls, Robolectric keeps the bars' requested visibility as it was.)
 */
fun MainActivity.barsHidden() =
    window.insetsController!!.systemBarsBehavior == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
