/*
 * Collects the matching report files from the report directory, keeps the valid ones, sorts them
 * and posts at most 1000 in one batch. It deletes the collected reports only when the reply
 * carries a true success flag. saveReport writes a single new report, and sendPendingReports
 * starts the upload.
 */
package unnamed

import com.facebook.GraphRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import kotlin.jvm.JvmStatic

object ErrorReportSender {
    @JvmStatic
    fun sendPendingReports() {
        if (com.facebook.b.i()) {
            uploadReports()
        }
    }

    @JvmStatic
    fun listReportFiles(): Array<File> {
        // With no report directory, the result is an empty array, so the upload loop does nothing.
        val reportDirectory = ReportStorage.getReportDirectory() ?: return arrayOf()

        return reportDirectory.listFiles(ErrorLogFileFilter)
    }

    @JvmStatic
    fun saveReport(errorReportContent: String?) {
        // Any failure while building or saving the report is swallowed, so a bad report is
        // silently dropped.
        try {
            val errorReport = ErrorReport(errorReportContent)
            errorReport.save()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    private fun uploadReports() {
        if (com.facebook.internal.k.Q()) {
            return
        }

        val reportFiles = listReportFiles()
        val reports = ArrayList<ErrorReport>()

        for (reportFile: File in reportFiles) {
            val report = ErrorReport(reportFile)
            if (report.isValid()) {
                reports.add(report)
            }
        }
        reports.sortWith(ErrorReportComparator)
        val reportsArray = JSONArray()
        // Caps the batch: with 1500 valid reports, only the first 1000 in sorted order are added.
        for (i in 0 until Math.min(reports.size, 1000)) {
            reportsArray.put(reports[i])
        }
        ReportStorage.postReports("error_reports", reportsArray, object : GraphRequest.b {
            override fun b(response: com.facebook.d) {
                // Deletion runs only when response.b() is null and the returned object's success
                // flag is true; a JSONException is ignored and leaves the reports in place.
                try {
                    if (response.b() == null) {
                        val responseObject: JSONObject? = response.d()
                        if (responseObject?.getBoolean("success") == true) {
                            for (report: ErrorReport in reports) {
                                report.delete()
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
        })
    }
}
