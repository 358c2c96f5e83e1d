/*
 * A single background thread checks the activity manager's error list at once and then every 500
 * ms. Only a not-responding entry for this process's own uid counts. The main thread's current
 * frames become the report's stack trace. The last saved trace is remembered, so the same hang is
 * not saved again on every tick.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.facebook.FacebookSdk
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Polls every 500 ms whether this process is "not responding" and, when it is, saves an ANR report
 * with the main thread's stack trace (once per distinct trace, only when the Facebook SDK is in it).
 */
object AnrMonitor {
    private const val INTERVAL_MS = 500L
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val myUid = Process.myUid()
    private var previousStackTrace: String? = ""

    @JvmStatic
    fun start() {
        executor.scheduleAtFixedRate({
            val am = FacebookSdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            checkProcessError(am)
        }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    @JvmStatic
    fun checkProcessError(am: ActivityManager?) {
        // With no activity manager, or no process in an error state, the check ends here.
        val errors = am?.processesInErrorState ?: return
        for (info in errors) {
            if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && info.uid == myUid) {
                val mainThread = Looper.getMainLooper().thread
                val stackTrace = mainThread.stackTrace.joinToString("\n") { it.toString() }
                // Any frame of a class under com.facebook makes the hang count as SDK related;
                // other hangs are neither saved nor remembered.
                val sdkRelated = mainThread.stackTrace.any { it.className.startsWith("com.facebook") }
                if (stackTrace != previousStackTrace && sdkRelated) {
                    previousStackTrace = stackTrace
                    CrashReport.fromAnr(info.shortMsg, stackTrace).save()
                }
            }
        }
    }
}
