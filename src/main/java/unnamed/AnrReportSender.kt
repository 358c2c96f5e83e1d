/*
 * Uploads stored ANR reports once per process and then starts ANR monitoring. sendReports lets
 * only its first call through, uploads when the SDK is initialized, and starts AnrMonitor either
 * way. uploadReports reads the report files, keeps the valid ones, sorts them and posts at most
 * five under "anr_reports"; when the server answers success it deletes every sorted report. Both
 * methods run inside CrashShieldHandler, which skips the body when this object is marked as
 * crashing and passes any throwable to its handler.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

object AnrReportSender {
    private val sent: AtomicBoolean = AtomicBoolean(false)

    @Synchronized
    @JvmStatic
    fun sendReports() {
        if (CrashShieldHandler.isObjectCrashing(AnrReportSender::class.java)) return
        try {
            // getAndSet checks and sets in one step, so only one caller continues. The flag is
            // never cleared, so a failed upload is not retried by sendReports in this process.
            if (sent.getAndSet(true)) {
                return
            }
            if (FacebookSdk.isInitialized()) {
                uploadReports()
            }
            AnrMonitor.start()
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReportSender::class.java)
        }
    }

    @JvmStatic
    fun uploadReports() {
        if (CrashShieldHandler.isObjectCrashing(AnrReportSender::class.java)) return
        try {
            // When data processing is restricted, nothing is read, sent or deleted.
            if (Utility.isDataProcessingRestricted) return
            val reports = ReportStorage.listAnrReportFiles()
            val crashReports: MutableList<CrashReport> =
                ArrayList(reports.size)
            for (report in reports) {
                crashReports.add(CrashReport.fromFile(report))
            }
            val validReportArr: MutableList<CrashReport> =
                ArrayList()
            for (report in crashReports) {
                if (report.isValid()) {
                    validReportArr.add(report)
                }
            }
            // The order comes from CrashReport.compareWith, and only the first five entries are
            // sent. For example, with eight valid reports, indexes 0 to 4 go into the array.
            val sorted = validReportArr.sortedWith(ReportComparator.instance)
            val reportsArray = JSONArray()
            // send at most five reports
            for (i in 0 until min(sorted.size, 5)) {
                reportsArray.put(sorted[i])
            }
            ReportStorage.sendReports(
                "anr_reports",
                reportsArray,
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        try {
                            // An error, an empty body or success=false leaves the files for a
                            // later upload. A missing "success" key throws JSONException, which is
                            // swallowed with the same result.
                            if (response.error != null) return
                            val graphObject: JSONObject = response.jsonObject ?: return
                            val success: Boolean = graphObject.getBoolean("success")
                            if (success) {
                                for (report in sorted) {
                                    report.delete()
                                }
                            }
                        } catch (e: JSONException) {
                        }
                    }
                }
            )
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AnrReportSender::class.java)
        }
    }

    /**
     * Adapts compareWith to Comparator so sortedWith can use it. It holds no state, so one shared
     * instance serves every sort.
     */
    private class ReportComparator private constructor() :
        Comparator<CrashReport> {
        override fun compare(o1: CrashReport, o2: CrashReport): Int {
            return o1.compareWith(o2)
        }

        companion object {
            val instance: ReportComparator =
                ReportComparator()
        }
    }
}
