/*
 * Sends calls on the device and alarm channels of a set-up MainActivity and checks each answer
 * together with the side effect that the shadows record. The export test follows the log path end
 * to end. It writes a line through AppLog, routes the Downloads insert to an in-memory stream and
 * reads the copy back. The alarm tests check both the intents the activity sends to
 * AlarmForegroundService and how the activity handles volume keys while the alarm is on. Whether
 * the alarm counts as running is decided only by the running-services list.
 */
package com.oblenia.exam

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.AppLog
import java.io.ByteArrayOutputStream

// The device and alarm channels.
@RunWith(RobolectricTestRunner::class)
class DeviceAlarmChannelsTest {
    /**
     * Clearing logFile before setup means the activity's own start has to set it, and the export
     * test depends on that.
     */
    private val activity = run {
        AppLog.logFile = null // as in a new process: the log is set by the first part to start
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun exportLogCopiesTheLogIntoDownloads() {
        // Before any line is written, exportLog answers null instead of a file name.
        assertNull(activity.call("device", "exportLog").value)

        AppLog.logger.write("Test", "volume reset failed")
        val resolver = shadowOf(activity.contentResolver)
        val out = ByteArrayOutputStream()
        // The shadow resolver gives the first insert id 1, so the stream registered here receives
        // what the export writes.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out)
        val name = activity.call("device", "exportLog").value as String

        // Eight digits of date and six of time between the prefix and .log.
        assertTrue(name, name.matches(Regex("rose_exam_\\d{8}_\\d{6}\\.log")))
        // Exactly one insert into Downloads, named with the same name that was answered.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The copied text ends with the line AppLog wrote, after its time stamp.
        assertTrue(out.toString(), out.toString().endsWith(" Test: volume reset failed\n"))
        // A single update sets IS_PENDING to 0 after the copy, which makes the file visible.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun deviceChannelAnswersTheDevicesValues() {
        assertEquals(Build.VERSION.RELEASE, activity.call("device", "getAndroidVersion").value)
        assertEquals(Build.MODEL, activity.call("device", "getDeviceModel").value)
        assertEquals(activity.filesDir.absolutePath, activity.call("device", "getDataDir").value)
        // getUid answers the process uid as an Int.
        assertEquals(android.os.Process.myUid(), activity.call("device", "getUid").value)
    }

    @Test
    fun virtualAppsListsInstalledOnesInListedOrder() {
        // Three packages are installed, but only two appear in the answer, as package and name
        // maps. Their order follows the activity's own list, not the order of installation.
        for (pkg in listOf("com.lody.virtual", "com.example.other", "com.vmos.pro")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        assertEquals(
            listOf(mapOf("package" to "com.vmos.pro", "name" to "VMOS Pro"), mapOf("package" to "com.lody.virtual", "name" to "VirtualApp")),
            activity.call("device", "getInstalledVirtualApps").value,
        )
    }

    @Test
    fun dndAccessIsAnsweredAndRequested() {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fresh shadow denies policy access, so the first answer is false.
        assertEquals(false, activity.call("alarm", "isDndAccessGranted").value)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(true, activity.call("alarm", "isDndAccessGranted").value)

        // requestDndAccess only has to answer. Its effect is the settings screen it opens.
        assertTrue(activity.call("alarm", "requestDndAccess").done)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun alarmServiceStartsStopsAndIsReported() {
        val volumeUp = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        val app = shadowOf(activity.application)
        // startForeground answers true and starts the service with the start action.
        assertEquals(true, activity.call("alarm", "startForeground").value)
        val start = app.nextStartedService
        assertEquals(AlarmForegroundService::class.java.name, start.component!!.className)
        assertEquals("ACTION_START_ALARM", start.action)
        // While the alarm is started, the activity consumes volume keys, so dispatchKeyEvent
        // returns true.
        assertTrue(activity.dispatchKeyEvent(volumeUp))

        assertEquals(true, activity.call("alarm", "stopForeground").value)
        assertEquals("ACTION_STOP_ALARM", app.nextStartedService.action)
        // After stopForeground the same key is not consumed any more.
        assertFalse(activity.dispatchKeyEvent(volumeUp))

        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // isAlarmRunning reads the running-services list, so it stays false, even after the start
        // above, until the shadow lists the service.
        assertEquals(false, activity.call("alarm", "isAlarmRunning").value)
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(activity, AlarmForegroundService::class.java)
        }))
        assertEquals(true, activity.call("alarm", "isAlarmRunning").value)
    }
}
