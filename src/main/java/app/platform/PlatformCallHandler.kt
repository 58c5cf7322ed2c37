/*
 * Answers Flutter method-channel calls by doing Android platform work for the hosting
 * MainActivity: kiosk (lock task) control, screenshot blocking, battery level, focus-check and
 * keep-screen-on toggles, log export and device facts, and Do Not Disturb access plus a foreground
 * alarm service. The constructor's mode picks which group of method names an instance answers, so
 * separate instances can serve separate channels, and a name outside that group gets
 * notImplemented. State is shared only through the host: its window flags, kioskActive, handler,
 * hideUiRunnable, alarmServiceRunning and logTag. A MethodChannel Result may be answered once, so
 * each branch settles it exactly once; startKiosk instead hands it to a background KioskTask.
 */
package app.platform

import tasks.KioskTask
import com.oblenia.exam.AlarmForegroundService
import com.oblenia.exam.MainActivity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One handler class serves several method channels; mode selects the channel's set of calls.
class PlatformCallHandler(private val host: MainActivity, private val mode: Int) :
    MethodChannel.MethodCallHandler {
    /**
     * The mode is fixed per instance, so every call on one instance lands in the same branch; only
     * call.method varies.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Modes 0 to 5 each have their own branch; any other value, such as 6 or -1, falls to the
        // else branch for the DND and alarm-service calls.
        when (mode) {
            0 ->
                when (call.method) {
                    "startKiosk" -> {
                        try {
                            // runOnUiThread runs the action at once when already on the UI thread
                            // and otherwise queues it, so whether it finishes before startLockTask
                            // depends on the calling thread.
                            host.runOnUiThread(ActivityAction(host, 3))
                            host.startLockTask()
                            // The background task delivers the result itself.
                            Thread(KioskTask(13, host, result)).start()
                        } catch (e: Exception) {
                            // This branch does not answer the Result after the thread starts,
                            // because a second reply to the same Result would throw.
                            result.error("LOCK_TASK_ERROR", e.message, null)
                        }
                    }

                    "stopKiosk" -> {
                        try {
                            host.stopLockTask()
                            // The action runs on the main thread half a second after lock task
                            // ends; the success reply below is sent before it runs.
                            Handler(Looper.getMainLooper()).postDelayed(ActivityAction(host, 0), 500)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("STOP_TASK_ERROR", e.message, null)
                        }
                    }

                    "getKioskStatus" -> {
                        try {
                            val am = host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            // Any state other than NONE counts as kiosk on, so both full lock task
                            // and screen pinning report true.
                            result.success(am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
                        } catch (e: Exception) {
                            result.error("STATUS_ERROR", e.message, null)
                        }
                    }

                    "openSecuritySettings" -> {
                        try {
                            // NEW_TASK lets the settings screen start as its own task, separate
                            // from the exam activity's task.
                            val intent = Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            host.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("OPEN_SETTINGS_ERROR", e.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }

            1 ->
                if (call.method == "enableSecure") {
                    // setFlags with the same value and mask changes only the FLAG_SECURE bit,
                    // leaving other window flags alone; while it is set, the system blocks
                    // screenshots and screen capture of this window.
                    host.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(null)
                } else if (call.method == "disableSecure") {
                    host.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(null)
                } else {
                    result.notImplemented()
                }

            2 ->
                if (call.method == "getBatteryLevel") {
                    val bm = host.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    // Yields the charge as a percentage from 0 to 100; devices that cannot report
                    // it return Integer.MIN_VALUE, which is passed on unchanged.
                    result.success(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                } else {
                    result.notImplemented()
                }

            3 ->
                if (call.method == "enableFocusCheck") {
                    host.kioskActive = true
                    // Each enable call posts another delayed copy of the runnable, so two calls
                    // within 5 seconds make it run twice.
                    host.handler.postDelayed(host.hideUiRunnable, 5000L)
                    result.success(true)
                } else if (call.method == "disableFocusCheck") {
                    // Only the flag is cleared; a runnable posted by an earlier enable call stays
                    // queued on the handler.
                    host.kioskActive = false
                    result.success(true)
                } else {
                    result.notImplemented()
                }

            4 ->
                if (call.method == "keepScreenOn") {
                    // Both keep-screen calls reply true at once, without waiting for the queued
                    // action to run.
                    host.runOnUiThread(ActivityAction(host, 1))
                    result.success(true)
                } else if (call.method == "clearKeepScreenOn") {
                    host.runOnUiThread(ActivityAction(host, 2))
                    result.success(true)
                } else {
                    result.notImplemented()
                }

            5 ->
                when (call.method) {
                    "exportLog" -> {
                        // This is the same filesDir that getDataDir reports, so the Dart side can
                        // find the log there.
                        val logFile = File(host.filesDir, "rose_exam.log")
                        // A missing or zero-byte log is not an error: the reply is null, which
                        // tells the caller there was nothing to export.
                        if (!logFile.exists() || logFile.length() == 0L) {
                            result.success(null)
                        } else {
                            // The pattern gives 15 characters, eight date digits, an underscore
                            // and six time digits, so two exports in the same second get the same
                            // name.
                            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                            val fileName = "rose_exam_$timestamp.log"

                            // From Android 10 (Q) the public Downloads folder is written through
                            // MediaStore; older versions write the file directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                try {
                                    val resolver = host.contentResolver
                                    val contentValues =
                                        ContentValues().apply {
                                            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                                            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                                            // While IS_PENDING is 1, other apps cannot see the
                                            // entry, so nobody reads a half-copied file.
                                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                                        }

                                    val uri =
                                        resolver.insert(
                                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                            contentValues,
                                        )

                                    // insert returns null when the provider cannot create the row,
                                    // which is reported as EXPORT_ERROR.
                                    if (uri != null) {
                                        resolver.openOutputStream(uri)?.use { out ->
                                            logFile.inputStream().use { it.copyTo(out) }
                                        }

                                        // The values are cleared so the update below changes only
                                        // IS_PENDING and does not resend the name and MIME type.
                                        contentValues.clear()
                                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                        // Setting IS_PENDING back to 0 publishes the finished file
                                        // in Downloads.
                                        resolver.update(uri, contentValues, null, null)
                                        result.success(fileName)
                                    } else {
                                        result.error("EXPORT_ERROR", "Gagal membuat file di Downloads", null)
                                    }
                                } catch (e: Exception) {
                                    result.error("EXPORT_ERROR", e.message, null)
                                }
                            } else {
                                try {
                                    // This path is used only below Android 10; mkdirs simply
                                    // returns false if the folder already exists.
                                    val downloadsDir =
                                        Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS,
                                        )
                                    downloadsDir.mkdirs()
                                    // copyTo does not overwrite by default, so an existing file
                                    // with the same name throws, and that is reported as
                                    // EXPORT_ERROR.
                                    logFile.copyTo(File(downloadsDir, fileName))
                                    result.success(fileName)
                                } catch (e: Exception) {
                                    result.error("EXPORT_ERROR", e.message, null)
                                }
                            }
                        }
                    }

                    "getAndroidVersion" -> {
                        result.success(Build.VERSION.RELEASE)
                    }

                    "getDeviceModel" -> {
                        result.success(Build.MODEL)
                    }

                    "getDataDir" -> result.success(host.filesDir.absolutePath)
                    "getUid" -> result.success(android.os.Process.myUid())
                    "getInstalledVirtualApps" -> {
                        // Package names of virtual-environment and app-cloning apps, with display names.
                        val virtualPackages =
                            mapOf(
                                "com.vmos.pro" to "VMOS Pro",
                                "com.vmos.app" to "VMOS",
                                "com.geniuscloud.overseasplatform" to "VMOS Cloud",
                                "com.bly.dualspace" to "Dual Space",
                                "com.lbe.parallel.intl" to "Parallel Space",
                                "com.lbe.parallel.cn" to "Parallel Space (CN)",
                                "com.lbe.parallel" to "Parallel Space",
                                "com.ludashi.superboost" to "Dual Space Lite",
                                "com.ludashi.dualspace" to "Dual Space",
                                "com.excelliance.multiaccounts" to "Multiple Accounts",
                                "com.x8.sandbox" to "X8 Sandbox",
                                "io.va.exposed" to "VA Exposed",
                                "com.lody.virtual" to "VirtualApp",
                                "com.twoyi.app" to "Twoyi",
                                "com.clone.android.dual.space" to "Virtual Master",
                                "com.yoyo.snake.rush" to "VPhoneOs",
                                "com.pspace.vandroid" to "Virtual Android",
                                "com.excelliance.dualaid" to "Dual Aid",
                                "com.dualspace.multispace" to "Multi Space",
                                "com.fengniao.parallels" to "Parallel Lite",
                                "com.virtualmaster.android" to "Virtual Master",
                                "com.phonemax.app" to "PhoneMax",
                                "com.f1vm.android" to "F1 VM",
                            )
                        // Each entry is a map with the keys package and name, kept in the order of
                        // virtualPackages because mapOf keeps insertion order.
                        val installed = mutableListOf<Map<String, String>>()
                        // Some display names appear under more than one package, so the list can
                        // hold the same name twice with different packages.
                        for ((pkg, name) in virtualPackages) {
                            try {
                                // getPackageInfo throws NameNotFoundException when a package is
                                // absent; the empty catch skips it, so only packages that resolve
                                // are added.
                                host.packageManager.getPackageInfo(pkg, 0)
                                installed.add(mapOf("package" to pkg, "name" to name))
                            } catch (_: Exception) {
                            }
                        }
                        // If none of the packages resolve, the reply is an empty list, not null.
                        result.success(installed)
                    }

                    else -> result.notImplemented()
                }

            else ->
                when (call.method) {
                    "isDndAccessGranted" -> {
                        // This reports whether the user has granted this app access to change the
                        // Do Not Disturb policy.
                        val nm = host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        result.success(nm.isNotificationPolicyAccessGranted)
                    }

                    "requestDndAccess" -> {
                        try {
                            // The reply is null at once; the caller must ask isDndAccessGranted
                            // again after the user returns from settings.
                            val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            host.startActivity(intent)
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("DND_SETTINGS_ERROR", e.message, null)
                        }
                    }

                    "startForeground" -> {
                        try {
                            val intent = Intent(host, AlarmForegroundService::class.java).apply {
                                action = "ACTION_START_ALARM"
                            }
                            // From Android 8 (O), startForegroundService is needed to start a
                            // service from the background, and the service must then call
                            // startForeground within a short time limit.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                host.startForegroundService(intent)
                            } else {
                                host.startService(intent)
                            }
                            // The flag is set as soon as the start request is sent, before the
                            // service has actually started; isAlarmRunning checks the running
                            // services instead of this flag.
                            host.alarmServiceRunning = true
                            Log.d(host.logTag, "AlarmForegroundService started")
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("START_ERROR", e.message, null)
                        }
                    }

                    "stopForeground" -> {
                        try {
                            val intent = Intent(host, AlarmForegroundService::class.java).apply {
                                action = "ACTION_STOP_ALARM"
                            }
                            // Stopping is requested with startService and the stop action rather
                            // than stopService, so the service receives the action and handles the
                            // shutdown itself.
                            host.startService(intent)
                            host.alarmServiceRunning = false
                            Log.d(host.logTag, "AlarmForegroundService stopped")
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("STOP_ERROR", e.message, null)
                        }
                    }

                    "isAlarmRunning" -> {
                        val activityManager = host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        var isRunning = false
                        // Int.MAX_VALUE sets no cap on how many entries are returned; from Android
                        // 8 on this call lists only the caller's own services.
                        val services = activityManager.getRunningServices(Int.MAX_VALUE)
                        for (serviceInfo in services) {
                            // A match is made by fully qualified class name, and once found,
                            // isRunning stays true for the rest of the loop.
                            if (AlarmForegroundService::class.java.name == serviceInfo.service.className) {
                                isRunning = true
                            }
                        }
                        // An empty service list gives false.
                        result.success(isRunning)
                    }

                    else -> result.notImplemented()
                }
        }
    }
}
