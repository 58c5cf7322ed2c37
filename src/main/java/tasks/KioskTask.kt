package tasks

import android.app.ActivityManager
import android.content.Context
import com.oblenia.exam.MainActivity
import io.flutter.plugin.common.MethodChannel

// Runs on its own thread after startLockTask: checks up to attempts times, PAUSE_MS apart, whether
// lock task mode has taken effect, and answers true once it has, or false if it never does. The
// answer is sent on the UI thread, as Flutter requires.
class KioskTask(
    private val attempts: Int,
    private val host: MainActivity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val am = host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var locked = false
        for (attempt in 1..attempts) {
            locked = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
            if (locked || attempt == attempts) break
            Thread.sleep(PAUSE_MS)
        }
        host.runOnUiThread { result.success(locked) }
    }

    companion object {
        private const val PAUSE_MS = 100L
    }
}
