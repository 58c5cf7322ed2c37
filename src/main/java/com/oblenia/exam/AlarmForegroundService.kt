/*
 * Runs a foreground service that plays a looping alarm sound from the app's packaged assets while
 * it holds alarm audio focus, raises the music and alarm streams to their maximum and switches the
 * interruption filter to let everything through. onStartCommand is the single entry point: an
 * intent with action ACTION_STOP_ALARM tears everything down, and any other intent, including the
 * null one from a sticky restart, starts the alarm. The fields keep the player, the focus request
 * and the filter saved at start, so the stop branch can undo them. onCreate must run first because
 * it fills the manager fields and registers the notification channel.
 */
package com.oblenia.exam

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import platform.AppLog
import platform.ForegroundCompat
import compat.PlatformCalls
import java.io.File

class AlarmForegroundService : Service() {
    companion object {
        /**
         * Used only for Logcat messages; failures are written to AppLog.logger instead.
         */
        private const val TAG = "AlarmForegroundService"
    }

    /**
     * Null until the start branch prepares a player, and reset to null on stop or destroy; the
     * null check on start keeps a repeated start intent from creating a second player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var notificationManager: NotificationManager? = null
    /**
     * Kept from the start branch so the stop branch can abandon the same request; it stays null
     * below API 26, where focus is neither requested nor abandoned.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Filter in force before the alarm took over; the default ALL is treated by the stop branch as
     * nothing to restore.
     */
    private var savedInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALL

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted to the main looper at the end of every non-stop onStartCommand; it runs
     * lockAlarmVolume once and does not post itself again.
     */
    private val volumeLockRunnable = Runnable { lockAlarmVolume() }

    @Suppress("DEPRECATION")
    private fun lockAlarmVolume() {
        // Returns quietly if onCreate has not yet set the audio manager.
        val am = audioManager ?: return
        listOf(
                AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_ALARM
        )
                .forEach { stream ->
                    try {
                        // Each stream is set to its own maximum index, e.g. a stream whose maximum
                        // is 15 is set to 15; flag 0 shows no volume UI and plays no sound.
                        val max = am.getStreamMaxVolume(stream)
                        am.setStreamVolume(stream, max, 0)
                    } catch (e: Exception) {
                        AppLog.logger.write(
                                "AlarmForegroundService",
                                "lockVolume stream=$stream failed: ${e.message}"
                        )
                    }
                }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Set only when no log file exists yet, so the activity and the service share one file in
        // the app's private files directory, whichever of them starts first.
        if (AppLog.logFile == null) {
            AppLog.logFile = File(filesDir, "rose_exam.log")
        }
        // Notification channels exist only from API 26; the channel is built and configured
        // through PlatformCalls and then registered with the notification manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlatformCalls.prepareChannels()
            val channel = PlatformCalls.createChannel()
            PlatformCalls.configureChannel(channel)
            PlatformCalls.enableVibration(channel)
            PlatformCalls.enableLights(channel)
            notificationManager?.createNotificationChannel(channel)
        }
        Log.d(TAG, "Service created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending volume runnable first keeps it from running after the service has
        // gone.
        handler.removeCallbacks(volumeLockRunnable)
        mediaPlayer?.let {
            // stop is called only while playing; release frees the player in either case.
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
        Log.d(TAG, "Service destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, falls into the start branch.
        when (intent?.action) {
            "ACTION_STOP_ALARM" -> {
                Log.d(TAG, "Stopping alarm")
                handler.removeCallbacks(volumeLockRunnable)
                mediaPlayer?.let {
                    if (it.isPlaying) it.stop()
                    it.release()
                }
                mediaPlayer = null
                audioManager?.let {
                    // Focus is abandoned only when a request was built, which happens only on API
                    // 26 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val req = audioFocusRequest
                        if (req != null) PlatformCalls.abandonAudioFocus(it, req)
                    }
                }
                notificationManager?.let {
                    // The saved filter is put back only with policy access and only when it
                    // differs from ALL; e.g. a saved priority-only filter is restored, while a
                    // saved ALL leaves the current filter as it is.
                    if (it.isNotificationPolicyAccessGranted &&
                                    savedInterruptionFilter !=
                                            NotificationManager.INTERRUPTION_FILTER_ALL
                    ) {
                        it.setInterruptionFilter(savedInterruptionFilter)
                        Log.d(TAG, "DND restored to: $savedInterruptionFilter")
                    }
                }
                // The notification is removed before the service stops itself, and the early
                // return skips the final post of the volume runnable.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_STICKY
            }
            else -> {
                Log.d(TAG, "Starting alarm")
                // From API 29 the foreground start goes through ForegroundCompat; older versions
                // post the notification directly under id 1001.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundCompat.startForeground(this, createAlarmNotification())
                } else {
                    startForeground(1001, createAlarmNotification())
                }
                notificationManager?.let {
                    // Without notification policy access, setInterruptionFilter throws a
                    // SecurityException, so the filter is left untouched and only a warning is
                    // logged.
                    if (it.isNotificationPolicyAccessGranted) {
                        // A repeated start finds the ALL that the first one set, and keeps the
                        // filter saved then.
                        if (it.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                            savedInterruptionFilter = it.currentInterruptionFilter
                        }
                        it.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                        Log.d(TAG, "DND disabled (was: $savedInterruptionFilter)")
                    } else {
                        Log.w(TAG, "DND access not granted — skipping DND disable")
                    }
                }
                audioManager?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The request uses alarm usage and sonification content, the same
                        // attributes as the player below; the two PlatformCalls steps adjust the
                        // builder before build.
                        audioFocusRequest =
                                PlatformCalls.newFocusRequestBuilder()
                                        .setAudioAttributes(
                                                AudioAttributes.Builder()
                                                        .setUsage(
                                                                AudioAttributes.USAGE_ALARM
                                                        )
                                                        .setContentType(
                                                                AudioAttributes
                                                                        .CONTENT_TYPE_SONIFICATION
                                                        )
                                                        .build()
                                        )
                                        .let { PlatformCalls.configureFocusFlags(it) }
                                        .let { PlatformCalls.configureFocusBuilder(it) }
                                        .build()
                        // The non-null assertion holds because the field was assigned just above
                        // on the same path.
                        PlatformCalls.requestAudioFocus(
                                it,
                                audioFocusRequest!!
                        )
                    }
                }
                // Volume is raised once now and once more when the runnable posted at the end of
                // this method runs.
                lockAlarmVolume()
                // When a player already exists, a repeated start intent keeps the current sound
                // instead of starting a second one.
                if (mediaPlayer == null) {
                    // Declared outside the try, so that a failure part way releases the player and
                    // still closes the descriptor.
                    var afd: AssetFileDescriptor? = null
                    var player: MediaPlayer? = null
                    try {
                        // openFd works only for an asset stored uncompressed in the APK; otherwise
                        // it throws, and the catch below logs the message.
                        afd =
                                assets.openFd(
                                        "flutter_assets/assets/audio/alarm.mp3"
                                )
                        player = MediaPlayer()
                        mediaPlayer = player.apply {
                            setAudioAttributes(
                                    AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .setContentType(
                                                    AudioAttributes
                                                            .CONTENT_TYPE_SONIFICATION
                                            )
                                            .build()
                            )
                            setDataSource(
                                    afd.fileDescriptor,
                                    afd.startOffset,
                                    afd.length
                            )
                            // Looping keeps the sound repeating until stop; prepare is
                            // synchronous, so start runs only once the data source is ready.
                            isLooping = true
                            setVolume(1f, 1f)
                            prepare()
                            start()
                        }
                        Log.d(TAG, "MediaPlayer started")
                    } catch (e: Exception) {
                        player?.release()
                        AppLog.logger.write(
                                "AlarmForegroundService",
                                "Failed to start MediaPlayer: ${e.message}"
                        )
                    } finally {
                        // Closed once the player has been prepared and started from this
                        // descriptor, or has failed.
                        afd?.close()
                    }
                }
            }
        }
        // Only the start branch gets here, because the stop branch has already returned.
        handler.post(volumeLockRunnable)
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again with a null intent.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createAlarmNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new
            // instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with UPDATE_CURRENT keeps one PendingIntent and replaces its extras; a
        // mutability flag is required from API 31.
        val pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        // Ongoing keeps the user from swiping the notification away; the high priority sets how it
        // appears below API 26, where channels do not exist.
        return NotificationCompat.Builder(this, "rose_exam_alarm_channel")
                .setContentTitle("Rose Exam")
                .setContentText("Pelanggaran terdeteksi. Hubungi pengawas ujian.")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build()
    }
}
