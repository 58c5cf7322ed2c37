package platform

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The app's failure log, rose_exam.log in the files dir: the file that device/exportLog exports.
object AppLog {
    /** Set once, by whichever of the activity or the service starts first. */
    var logFile: File? = null

    val logger = Logger()

    class Logger {
        /** Appends one line with the time, the tag and the message, and logs it to Logcat too. */
        fun write(tag: String, message: String) {
            Log.w(tag, message)
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            logFile?.appendText("$time $tag: $message\n")
        }
    }
}
