/*
 * Hosts the Flutter UI in a kiosk-style activity. It hides the system bars whenever the window
 * regains focus, and it closes the whole task if it is running in multi-window or
 * picture-in-picture mode. While the alarm service is running, it also swallows the volume keys
 * and pushes the music and alarm streams back to maximum. onResume refreshes the flag that
 * dispatchKeyEvent reads, so key handling follows the service state as of the last resume or of
 * the last start or stop through the alarm channel.
 */
package com.oblenia.exam

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.platform.PlatformCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import platform.AppLog
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Set in onResume and by the alarm channel's startForeground and stopForeground, so a service
     * that stops by itself while the activity stays resumed is not seen until the next resume.
     */
    internal var alarmServiceRunning = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both key-down and key-up of either volume key are consumed by returning true, so the
        // system never applies the change; each event also resets both streams to their maximum,
        // e.g. a stream whose maximum is 15 goes back to 15.
        if (alarmServiceRunning && (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            try {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM).forEach {
                    am.setStreamVolume(it, am.getStreamMaxVolume(it), 0)
                }
            } catch (e: Exception) {
                AppLog.logger.write(logTag, "Failed to reset volume: ${e.message}")
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private var kioskChannel: MethodChannel? = null
    private var screenshotChannel: MethodChannel? = null
    private var focusChannel: MethodChannel? = null
    /**
     * Main-looper handler; onDestroy clears any pending hideUiRunnable from it.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private val kioskChannelName = "com.oblenia.exam/kiosk"
    private val screenshotChannelName = "com.oblenia.exam/screenshot"
    private val focusChannelName = "com.oblenia.exam/focus"
    private val batteryChannelName = "com.oblenia.exam/battery"
    private val screenChannelName = "com.oblenia.exam/screen"
    private val deviceChannelName = "com.oblenia.exam/device"
    private val alarmChannelName = "com.oblenia.exam/alarm"

    internal val logTag = "MainActivity"

    internal val hideUiRunnable = Runnable { hideSystemUi() }
    internal var kioskActive = false

    internal fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the window draws behind the bars and the insets controller hides
            // both the status and navigation bars; a swipe shows them only for a moment.
            WindowCompat.setDecorFitsSystemWindows(this.window, false)
            val controller = WindowInsetsControllerCompat(this.window, this.window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Older versions use the immersive-sticky flags, which likewise let the bars reappear
            // briefly on a swipe before hiding again.
            @Suppress("DEPRECATION")
            this.window.decorView.systemUiVisibility =
                    (
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    )
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each channel's calls go to a PlatformCallHandler whose mode selects that channel's set.
        fun channel(name: String, mode: Int) =
                MethodChannel(messenger, name).apply { setMethodCallHandler(PlatformCallHandler(this@MainActivity, mode)) }
        kioskChannel = channel(kioskChannelName, 0)
        screenshotChannel = channel(screenshotChannelName, 1)
        focusChannel = channel(focusChannelName, 3)
        channel(batteryChannelName, 2)
        channel(screenChannelName, 4)
        channel(deviceChannelName, 5)
        channel(alarmChannelName, 6)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppLog.logFile == null) {
            AppLog.logFile = File(filesDir, "rose_exam.log")
        }

        // If the activity is launched already in multi-window or picture-in-picture mode,
        // finishAffinity closes it together with the activities below it in the task.
        if (isInMultiWindowMode || isInPictureInPictureMode) {
            Log.w(
                    logTag,
                    "App started in multi-window or PIP mode — closing to preserve kiosk integrity"
            )
            finishAffinity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(hideUiRunnable)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs each time focus returns, e.g. after a dialog or the notification shade closes, so
        // the bars are hidden again.
        if (hasFocus) hideSystemUi()
    }

    @Suppress("DEPRECATION")
    override fun onMultiWindowModeChanged(
            isInMultiWindowMode: Boolean,
            newConfig: Configuration
    ) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Only entering multi-window mode triggers the close; leaving it needs no action.
        if (isInMultiWindowMode) {
            Log.w(logTag, "Entered multi-window mode — closing app")
            finishAffinity()
        }
    }

    override fun onPictureInPictureModeChanged(
            isInPIPMode: Boolean,
            newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPIPMode, newConfig)
        if (isInPIPMode) {
            Log.w(logTag, "Entered PIP mode — closing app")
            finishAffinity()
        }
    }

    override fun onResume() {
        super.onResume()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Scans the running services for one whose class name matches the alarm service, with
        // Int.MAX_VALUE putting no cap on the list; from API 26 this call returns only the
        // caller's own services, which still includes the alarm service.
        alarmServiceRunning = manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == AlarmForegroundService::class.java.name
        }
    }
}
