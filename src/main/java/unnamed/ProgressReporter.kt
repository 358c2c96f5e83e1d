/*
 * Tracks bytes written for a GraphRequest and forwards progress to its OnProgressCallback: callers
 * grow the expected total with addExpectedBytes and feed written bytes to addBytes, which calls
 * reportIfDue once enough has built up since the last report.
 */
package unnamed

import android.os.Handler
import com.facebook.FacebookSdk
import com.facebook.GraphRequest

internal class ProgressReporter(private val handler:Handler?, val request: GraphRequest) {
    private val reportIntervalBytes: Long = FacebookSdk.getOnProgressThreshold()
    var lastReportedBytes: Long = 0L
    var bytesSinceReport: Long = 0L
    var expectedBytes: Long = 0L
    fun addBytes(bytes: Long) {
        bytesSinceReport = bytesSinceReport + bytes
        // bytesSinceReport is a running total; for example, with a threshold of 8192, a last
        // report at 10000 and 50000 expected, the next report fires at 18192 bytes, or as soon as
        // the total reaches 50000.
        if ((bytesSinceReport >= lastReportedBytes + reportIntervalBytes) || bytesSinceReport >= expectedBytes) {
            reportIfDue()
        }
    }

    fun addExpectedBytes(bytes: Long) {
        expectedBytes = expectedBytes + bytes
    }

    fun reportIfDue() {
        // Nothing is sent until expectedBytes is positive and the callback supports progress, and
        // lastReportedBytes only moves when a report is actually sent.
        if (bytesSinceReport > lastReportedBytes) {
            val callback = request.callback
            if (expectedBytes > 0 && callback is GraphRequest.OnProgressCallback) {
                val outstandingBytes = bytesSinceReport
                val totalBytes = expectedBytes
                // Notify on the handler's thread when one is given, otherwise directly.
                if (handler != null) {
                    handler.post(ProgressRunnable(callback, outstandingBytes, totalBytes))
                } else {
                    callback.onProgress(outstandingBytes, totalBytes)
                }
                lastReportedBytes = bytesSinceReport
            }
        }
    }

    private class ProgressRunnable(
        private val callback: GraphRequest.Callback,
        private val bytesWritten: Long,
        private val totalBytes: Long
    ) : Runnable {

        override fun run() {
            // Skipped when CrashShield.isProtected flags this runnable; any exception from the
            // callback goes to CrashShield.report instead of escaping into the handler's looper.
            if (CrashShield.isProtected(this)) {
                return
            }
            runCatching {
                (callback as GraphRequest.OnProgressCallback).onProgress(bytesWritten, totalBytes)
            }.onFailure {
                CrashShield.report(it, this)
            }
        }
    }
}
