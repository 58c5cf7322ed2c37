/*
 * Drives AlarmForegroundService under Robolectric through its start and stop intents and checks
 * what each leaves behind in the notification, audio and media state. Every test uses one
 * controller whose intent carries ACTION_START_ALARM, so create().startCommand delivers a start. A
 * stop is sent by calling onStartCommand directly with an ACTION_STOP_ALARM intent. The before
 * step lowers both streams to 1, so that seeing them at their maximum later shows the service
 * raised them. The media player is read out of the service's private field to follow its state.
 */
package com.oblenia.exam

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AlarmForegroundServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Both streams are set low before each test and expected at their maximum after a start.
     */
    private val streams = listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM)
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller and a
     * service that has not been created yet.
     */
    private val controller = Robolectric.buildService(AlarmForegroundService::class.java, Intent("ACTION_START_ALARM"))

    @Before
    fun deviceSide() {
        // Robolectric's player needs the media's part played for it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Volume 1 with no flags, so the later check at the maximum fails unless the start raises
        // it.
        streams.forEach { audio.setStreamVolume(it, 1, 0) }
    }

    /**
     * Reads the service's private mediaPlayer field by reflection; null means the service holds no
     * player, as after a stop.
     */
    private fun player() = ReflectionHelpers.getField<MediaPlayer?>(controller.get(), "mediaPlayer")

    @Test
    fun startSoundsTheAlarmAndStopUndoesIt() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // A priority filter with policy access granted: the start should switch it to ALL, and the
        // stop should put PRIORITY back.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Flags 0 and startId 1; create() followed by startCommand runs onCreate and then the
        // start action.
        val service = shadowOf(controller.create().startCommand(0, 1).get())

        val notification = service.lastForegroundNotification
        // Id 1001 and the media playback type come from the API 29+ foreground start the service
        // uses.
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("rose_exam_alarm_channel", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, controller.get().foregroundServiceType)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("rose_exam_alarm_channel").importance)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        // The request made on start is kept, so the stop can be checked to abandon that same
        // object.
        val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.focusGain)
        streams.forEach { assertEquals(audio.getStreamMaxVolume(it), audio.getStreamVolume(it)) }
        val player = player()!!
        assertTrue(player.isPlaying && player.isLooping)

        // onStartCommand is called directly with startId 2, because the controller's own intent is
        // the start action.
        controller.get().onStartCommand(Intent("ACTION_STOP_ALARM"), 0, 2)
        // END means the player was released, not just stopped, and the field is cleared
        // afterwards.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(player())
        assertSame(focus, shadowOf(audio).lastAbandonedAudioFocusRequest)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // The service left the foreground, removed its notification and stopped itself.
        assertTrue(service.isForegroundStopped && service.notificationShouldRemoved && service.isStoppedBySelf)
    }

    @Test
    fun aRepeatedStartStillRestoresTheSavedFilter() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Two starts in a row, so the second start sees ALL, the filter the first one set.
        controller.create().startCommand(0, 1).startCommand(0, 2)
        controller.get().onStartCommand(Intent("ACTION_STOP_ALARM"), 0, 3)
        // PRIORITY comes back, so the second start did not replace the saved filter with ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test
    fun startWithoutDndAccessLeavesTheFilterAlone() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Access is granted only long enough to set PRIORITY, then withdrawn, so the service may
        // not change the filter.
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        controller.create().startCommand(0, 1)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // Without access the alarm still plays; only the filter step is skipped.
        assertTrue(player()!!.isPlaying)
    }
}
