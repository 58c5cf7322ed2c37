/*
 * Sends calls on the kiosk, screenshot, battery, focus and screen channels and checks their
 * effects through the window, the shadows or a timed main looper. Window flags are read from the
 * live attributes, and bar hiding through barsHidden. Tests with delayed work move the main
 * looper's clock forward by set amounts to show when the posted work runs. KioskTask is also run
 * directly on the test thread, so that its false answer can be seen without lock task mode.
 */
package com.oblenia.exam

import android.content.Context
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowInsetsController
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks.KioskTask
import java.time.Duration

// The kiosk, screenshot, battery, focus and screen channels.
@RunWith(RobolectricTestRunner::class)
class KioskChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The shadow of the main looper, whose clock the delayed-work tests move forward by hand.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun flags() = activity.window.attributes.flags

    @Test
    fun kioskStartsAndStopsLockTask() {
        assertEquals(false, activity.call("kiosk", "getKioskStatus").value)
        // startKiosk answers true, hides the bars, and from then on getKioskStatus reports true.
        assertEquals(true, activity.call("kiosk", "startKiosk").value)
        assertTrue(activity.barsHidden())
        assertEquals(true, activity.call("kiosk", "getKioskStatus").value)

        // The bars' behavior is reset by hand, so that hiding them again after stopKiosk can be
        // seen.
        activity.window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        assertEquals(true, activity.call("kiosk", "stopKiosk").value)
        assertEquals(false, activity.call("kiosk", "getKioskStatus").value)
        // Straight after stopKiosk the bars stay as they were set. Within 500 ms of looper time
        // the activity hides them again.
        assertFalse(activity.barsHidden())
        mainLooper.idleFor(Duration.ofMillis(500))
        assertTrue(activity.barsHidden())
    }

    @Test
    fun kioskTaskAnswersFalseWhenLockTaskNeverTakesEffect() {
        val answer = Answer()
        // With two attempts and lock task mode never entered, the task checks, sleeps 100 ms once,
        // checks again and stops. It posts false to the main looper, and idle() delivers it.
        KioskTask(2, activity, answer).run()
        mainLooper.idle()
        assertEquals(false, answer.value)
    }

    @Test
    fun openSecuritySettingsStartsItsScreen() {
        assertEquals(true, activity.call("kiosk", "openSecuritySettings").value)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun screenshotChannelSetsAndClearsSecureFlag() {
        activity.call("screenshot", "enableSecure")
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_SECURE != 0)
        activity.call("screenshot", "disableSecure")
        assertFalse(flags() and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun batteryChannelAnswersCapacity() {
        val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The shadow battery manager reports capacity 42, which the channel passes on unchanged.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        assertEquals(42, activity.call("battery", "getBatteryLevel").value)
    }

    @Test
    fun focusCheckHidesBarsFiveSecondsLater() {
        assertEquals(true, activity.call("focus", "enableFocusCheck").value)
        assertTrue(activity.kioskActive)
        // The focus check posts a hide 5000 ms ahead. At 4900 ms the bars are still shown, and the
        // next 100 ms runs the hide.
        mainLooper.idleFor(Duration.ofMillis(4900))
        assertFalse(activity.barsHidden())
        mainLooper.idleFor(Duration.ofMillis(100))
        assertTrue(activity.barsHidden())
        assertEquals(true, activity.call("focus", "disableFocusCheck").value)
        // disableFocusCheck clears kioskActive, which enableFocusCheck had set.
        assertFalse(activity.kioskActive)
    }

    @Test
    fun screenChannelKeepsScreenOnAndClearsIt() {
        assertEquals(true, activity.call("screen", "keepScreenOn").value)
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(true, activity.call("screen", "clearKeepScreenOn").value)
        assertFalse(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
