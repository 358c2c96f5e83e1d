/*
 * Installs a chained default uncaught-exception handler that saves reportable crashes as log
 * entries before passing the exception to the handler that was installed before it. enable() first
 * uploads stored reports when com.facebook.b.i() returns true, sending at most five valid ones
 * sorted with CrashReportComparator. The callback deletes the reports once the response carries
 * success set to true; reports not deleted stay for the next enable() call.
 */
package unnamed

import android.util.Log
import com.facebook.GraphRequest
import java.lang.Thread.UncaughtExceptionHandler
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException

/**
 * Saves reportable uncaught exceptions as crash reports, then passes them on to the previous handler
 */
internal class CrashReporter(private val defaultHandler: UncaughtExceptionHandler?) :
    UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (ReportFiles.shouldReport(e)) {
            ErrorLogger2.log(e)
            CrashLogEntry.Builder
                .withThrowable(e, CrashLogEntry.ReportType.CrashReport)
                .save()
        }

        // Runs after saving, so the previous handler still receives every exception; with no
        // previous handler nothing more happens.
        defaultHandler?.uncaughtException(t, e)
    }

    private class CrashReportCallback(private val validReports: List<CrashLogEntry>) :
        GraphRequest.b {

        override fun b(response: com.facebook.d) {
            try {
                if (response.b() == null) {
                    val jsonObject = response.d()
                    if (jsonObject != null) {
                        // getBoolean throws JSONException when the key is missing or not a
                        // boolean; that is caught below and no report is deleted.
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            for (validReport in validReports) {
                                validReport.delete()
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
            }
        }
    }

    internal companion object {
        private val TAG: String = CrashReporter::class.java.canonicalName

        private var instance: CrashReporter? = null

        @Synchronized
        @JvmStatic
        fun enable() {
            // The upload runs on every call, before the check that stops a second install.
            if (com.facebook.b.i()) {
                sendCrashReports()
            }

            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }

            // Captured before replacing it so the new handler can forward to it.
            val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashReporter(oldHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun sendCrashReports() {
            if (com.facebook.internal.k.Q()) {
                return
            }

            val reportFiles = ReportFiles.listReportFiles()
            val listReports = reportFiles.map { CrashLogEntry.Builder.fromFile(it) }
            val validReports = listReports.filter { it.isValid() }
            val sortedValidReports = validReports.sortedWith(CrashReportComparator)
            val logsArray = JSONArray()
            // Caps the batch at five: with eight valid reports indices 0 to 4 are sent, with three
            // all of them are.
            for (i in 0..<min(sortedValidReports.size, 5)) {
                logsArray.put(sortedValidReports[i])
            }

            val callback = CrashReportCallback(sortedValidReports)
            ReportFiles.sendReports("crash_reports", logsArray, callback)
        }
    }

    private object CrashReportComparator : Comparator<CrashLogEntry> {

        override fun compare(o1: CrashLogEntry, o2: CrashLogEntry) = o1.compareTo(o2)
    }
}
