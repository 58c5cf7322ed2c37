/*
 * Checks MainActivity's own behaviour outside single channel calls. The tests cover the handler
 * each channel registers, how the activity reacts to focus and window-mode changes, and how it
 * handles volume keys while the alarm service is listed as running. Each test builds and sets up
 * its own activity through Robolectric. Calls go through the shared call helper, which runs the
 * main looper until an answer comes.
 */
package com.oblenia.exam

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept in the same order as the calls list in the first test, since zip pairs each channel
     * with a method of its own.
     */
    private val channels = listOf("kiosk", "screenshot", "battery", "focus", "screen", "device", "alarm")

    @Test
    fun startsWithEachChannelAnsweringItsCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These methods need no prior state. An answer with neither notImplemented nor an error
        // code shows that the channel's handler is registered.
        val calls = listOf("getKioskStatus", "disableSecure", "getBatteryLevel", "disableFocusCheck", "clearKeepScreenOn", "getUid", "isAlarmRunning")
        channels.zip(calls).forEach { (channel, method) ->
            val answer = activity.call(channel, method)
            assertTrue("$channel/$method: $answer", answer.done && !answer.notImplemented && answer.errorCode == null)
        }
    }

    @Test
    fun unknownMethodAnswersNotImplementedOnEveryChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every channel answers notImplemented to a method it does not know, rather than returning
        // an error.
        channels.forEach { assertTrue(it, activity.call(it, "unknown").notImplemented) }
    }

    @Test
    fun hidesBarsWhenWindowRegainsFocus() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Losing focus leaves the bars as they are; only regaining it hides them.
        activity.onWindowFocusChanged(false)
        assertFalse(activity.barsHidden())
        activity.onWindowFocusChanged(true)
        assertTrue(activity.barsHidden())
    }

    @Test
    fun closesInMultiWindowOrPictureInPicture() {
        val startedIn = Robolectric.buildActivity(MainActivity::class.java)
        // Multi-window mode is set before setup, so the activity finishes during its start.
        shadowOf(startedIn.get()).setInMultiWindowMode(true)
        assertTrue(startedIn.setup().get().isFinishing)

        val switched = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        switched.onMultiWindowModeChanged(false, Configuration())
        // Leaving multi-window mode does not close the activity; entering it does.
        assertFalse(switched.isFinishing)
        switched.onMultiWindowModeChanged(true, Configuration())
        assertTrue(switched.isFinishing)

        val pip = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pip.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(pip.isFinishing)
    }

    @Test
    fun swallowsVolumeKeysOnlyWhileAlarmServiceRuns() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        // With no alarm service running, the key goes to the default handling and is not consumed.
        assertFalse(activity.dispatchKeyEvent(keyDown))

        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(activity, AlarmForegroundService::class.java)
        }))
        // The activity is paused and resumed after the service is listed, which gives it a resume
        // in which to see the service.
        controller.pause().resume()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streams = listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM)
        // Both streams are dropped to 1. A consumed volume key, whether down or up, puts them back
        // at their maximum.
        streams.forEach { audio.setStreamVolume(it, 1, 0) }
        assertTrue(activity.dispatchKeyEvent(keyDown))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        streams.forEach { assertEquals(audio.getStreamMaxVolume(it), audio.getStreamVolume(it)) }
    }
}
