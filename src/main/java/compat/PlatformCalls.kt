package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioFocusRequest
import android.media.AudioManager

// Thin steps over the API 26+ calls that AlarmForegroundService makes for its notification channel
// and its audio focus.
object PlatformCalls {
    /** Nothing has to exist before the alarm channel is created. */
    fun prepareChannels() {}

    fun createChannel() =
        NotificationChannel("rose_exam_alarm_channel", "Rose Exam Alarm", NotificationManager.IMPORTANCE_HIGH)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = "Alarm pelanggaran ujian"
    }

    fun enableVibration(channel: NotificationChannel) = channel.enableVibration(true)

    fun enableLights(channel: NotificationChannel) = channel.enableLights(true)

    fun newFocusRequestBuilder() = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

    // The alarm keeps sounding whatever else wants focus: it is not paused when ducked, and it
    // takes focus now or not at all.
    fun configureFocusFlags(builder: AudioFocusRequest.Builder): AudioFocusRequest.Builder =
        builder.setWillPauseWhenDucked(false)

    fun configureFocusBuilder(builder: AudioFocusRequest.Builder): AudioFocusRequest.Builder =
        builder.setAcceptsDelayedFocusGain(false)

    fun requestAudioFocus(audioManager: AudioManager, request: AudioFocusRequest) =
        audioManager.requestAudioFocus(request)

    fun abandonAudioFocus(audioManager: AudioManager, request: AudioFocusRequest) =
        audioManager.abandonAudioFocusRequest(request)
}
