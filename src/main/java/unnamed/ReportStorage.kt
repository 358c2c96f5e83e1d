/*
 * Finds the ANR report files that the Facebook SDK instrumentation keeps in its report directory,
 * and hands collected reports to the SDK's own upload routine.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.internal.instrument.InstrumentUtility
import java.io.File
import org.json.JSONArray

/** The ANR report files of the Facebook SDK instrumentation directory, and their upload. */
object ReportStorage {

    /**
     * Matches the whole name: the CrashReport prefix, one or more digits, then ".json". For
     * example, PREFIX + "123.json" passes, but PREFIX + "abc.json" and PREFIX + ".json" do not.
     */
    private val anrFileName = Regex("^${CrashReport.PREFIX}[0-9]+\\.json$")

    @JvmStatic
    fun listAnrReportFiles(): Array<File> {
        // With no instrumentation directory the result is an empty array, never null.
        val dir = InstrumentUtility.getInstrumentReportDir() ?: return emptyArray()
        // listFiles can return null, for instance when the directory can't be read; that case also
        // becomes an empty array.
        return dir.listFiles { file -> anrFileName.matches(file.name) } ?: emptyArray()
    }

    /** Posts the reports under the given Graph API field of the app's instruments endpoint. */
    @JvmStatic
    fun sendReports(key: String, reports: JSONArray, callback: GraphRequest.Callback) {
        InstrumentUtility.sendReports(key, reports, callback)
    }
}
