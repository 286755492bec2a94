package unnamed

import android.util.Log

/** The update system's log: android.util.Log under both the long and the short names its files use. */
internal object Logger {
    fun info(tag: String, message: String) { Log.i(tag, message) }
    fun warn(tag: String, message: String) { Log.w(tag, message) }
    fun error(tag: String, message: String) { Log.e(tag, message) }
    fun i(tag: String, message: String) = info(tag, message)
    fun w(tag: String, message: String) = warn(tag, message)
    fun e(tag: String, message: String) = error(tag, message)
}
