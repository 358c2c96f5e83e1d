/*
 * Thin wrapper over android.util.Log: all the log names write the same debug line, and all the
 * error names write one error line with the throwable's stack trace.
 */
package unnamed

import android.util.Log

/** The app's log: messages under a tag, and throwables under one tag of its own. */
object Logger {
    private const val TAG = "Fenvivo"

    @JvmStatic
    fun log(tag: String, message: String?) {
        // A null message is written as the text null.
        Log.d(tag, message ?: "null")
    }

    @JvmStatic
    fun d(tag: String, message: String?) = log(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String?) = log(tag, message)

    @JvmStatic
    fun logDebug(tag: String, message: String?) = log(tag, message)

    @JvmStatic
    fun logException(t: Throwable?) {
        // With no throwable, or a throwable without a message, the text written is error.
        Log.e(TAG, t?.message ?: "error", t)
    }

    @JvmStatic
    fun logError(t: Throwable?) = logException(t)

    @JvmStatic
    fun e(t: Throwable?) = logException(t)

    @JvmStatic
    fun error(t: Throwable?) = logException(t)
}
