package app.platform

import android.view.WindowManager
import com.oblenia.exam.MainActivity

// One window action a mode, run on the UI thread: 0 and 3 hide the system bars, 1 keeps the
// screen on and 2 lets it turn off again.
class ActivityAction(private val host: MainActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0, 3 -> host.hideSystemUi()
            1 -> host.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            2 -> host.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
