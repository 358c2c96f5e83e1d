/*
 * A report is made either from a fresh hang (fromAnr, stamped with the current second) or from a
 * saved file (fromFile). It can then be saved, compared for ordering or deleted, all through the
 * SDK's instrument file helpers. A report is valid only with both a stack trace and a time, and
 * only valid reports are written.
 */
package unnamed

import android.os.Build
import com.facebook.internal.instrument.InstrumentUtility
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * One ANR report of the Facebook SDK instrumentation (cause, main-thread stack trace, time in seconds),
 * kept as a JSON file "anr_log_<time>.json" in the SDK's instrument report directory.
 */
class CrashReport private constructor(
    private val filename: String,
    private val cause: String?,
    private val stackTrace: String?,
    private val timestamp: Long?,
) {

    fun isValid(): Boolean = stackTrace != null && timestamp != null

    /** Newest first; a report without a time sorts before the others. */
    fun compareWith(other: CrashReport): Int {
        // Example: times 200 and 100 give a negative result for the 200 report, so it sorts first.
        val time = timestamp ?: return -1
        val otherTime = other.timestamp ?: return 1
        return otherTime.compareTo(time)
    }

    fun save() {
        if (isValid()) InstrumentUtility.writeFile(filename, toString())
    }

    fun delete() {
        InstrumentUtility.deleteFile(filename)
    }

    /** The report as the JSON the Graph API's "anr_reports" field takes. */
    override fun toString(): String {
        val params = JSONObject()
        // Any JSON error stops the filling, and the fields already added stay.
        try {
            params.put("device_os_version", Build.VERSION.RELEASE)
            params.put("device_model", Build.MODEL)
            // Absent fields are left out of the JSON rather than written as null.
            if (cause != null) params.put("reason", cause)
            if (stackTrace != null) params.put("callstack", stackTrace)
            if (timestamp != null) params.put("timestamp", timestamp)
        } catch (e: JSONException) {
        }
        return params.toString()
    }

    companion object {
        const val PREFIX = "anr_log_"

        /** Reads a saved report; a file that can't be read gives an invalid report. */
        @JvmStatic
        fun fromFile(file: File): CrashReport {
            // A file that can't be read gives null here, and every field of the report becomes
            // null.
            val json = InstrumentUtility.readFile(file.name, true)
            return CrashReport(
                file.name,
                json?.optString("reason", null),
                json?.optString("callstack", null),
                if (json != null && json.has("timestamp")) json.optLong("timestamp") else null,
            )
        }

        @JvmStatic
        fun fromAnr(cause: String?, stackTrace: String?): CrashReport {
            // The time is in seconds, not milliseconds, and the same number names the file and
            // fills "timestamp".
            val timestamp = System.currentTimeMillis() / 1000
            return CrashReport("$PREFIX$timestamp.json", cause, stackTrace, timestamp)
        }
    }
}
