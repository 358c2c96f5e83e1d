/*
 * Connects a test to the shared servers and runs app requests the way the screens do. standIns
 * gives each test fresh storage, a new device id and the servers' base URL. run submits a task to
 * the app's executor and picks out its finished broadcast. http sends a request of the test's own
 * with the same device id. The servers start lazily, once per JVM.
 */
package unnamed.standins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.fenvivo.generic.rest.response.base.Response
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.StandInServers
import unnamed.AppStorage
import unnamed.LocalBroadcastTask
import unnamed.ServerHosts
import unnamed.ThreadPoolHolder
import unnamed.freshStorage
import java.util.UUID

/** The stand-in servers, started once per test JVM. */
private val servers: StandInServers by lazy { StandInServers.start() }

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Fresh storage for the test, the app pointed at the stand-ins by its one server setting, and a
 * device id of its own (the Gs-Device-Id the stand-ins keep sessions and purchases by).
 */
fun standIns(): StandInServers {
    freshStorage().saveAnonymousId("test-" + UUID.randomUUID())
    AppStorage.Preferences.writeString(ServerHosts.PREFS_KEY_SERVER_BASE, servers.base, context)
    return servers
}

/** Runs [task] as the screens do, on the app's executor, and returns the response it broadcasts as finished. */
@Suppress("UNCHECKED_CAST")
fun <R : Response> run(task: LocalBroadcastTask): R {
    val finished = ArrayList<Intent>()
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) { finished.add(intent) }
    }
    val broadcasts = LocalBroadcastManager.getInstance(context)
    // The receiver is registered before the task is submitted, so the task's broadcast cannot be
    // missed.
    broadcasts.registerReceiver(receiver, IntentFilter("action_task_finished"))
    try {
        ThreadPoolHolder.getExecutor().submit(task).get()
        // get() blocks until the task ends and rethrows its failure. Idling the main looper
        // afterwards delivers the local broadcasts the task queued.
        shadowOf(Looper.getMainLooper()).idle()
    } finally {
        broadcasts.unregisterReceiver(receiver)
    }
    // the local broadcasts outlive a test: a call an earlier test's screen started (its owner's) may finish now
    val mine = finished.filter { it.getStringExtra("extra_task_tag") == task.getTaskTag() && it.getStringExtra("extra_task_owner") == task.owner }
    // Exactly one broadcast must match this task's tag and owner; finding none, or a repeat, fails
    // the test.
    assertEquals(1, mine.size)
    // The cast is unchecked, so asking for the wrong response type fails only where the caller
    // uses the result.
    return mine.single().getParcelableExtra<Response>("extra_response") as R
}

/** A call of the test's own to a stand-in (what no app request class does); an https URL is one of the app's hosts. */
fun http(method: String, url: String, json: String? = null, token: String? = null): Pair<Int, String> {
    val body = json?.toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(if (url.startsWith("https://")) ServerHosts.url(url) else url).method(method, body)
        .header("Gs-Device-Id", AppStorage.getInstance().anonymousId)
        .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
    // A non-2xx status returns normally as the code and body text, and use closes the response.
    OkHttpClient().newCall(request).execute().use { return it.code to it.body!!.string() }
}
