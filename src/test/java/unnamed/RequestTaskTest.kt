/*
 * Runs UrlHtmlRequest tasks against a local MockWebServer on the shared executor and checks the
 * parsed Response and the started and finished local broadcasts that carry it. setUp starts the
 * server and registers the receiver before each test, and tearDown shuts the server down. The
 * receiver puts every broadcast into one list, and runTask reads that list only after the main
 * looper has been drained.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.news.UrlHtmlResponse
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every server job rests on this: a request runs as the screens run it: on the app's executor, answered over HTTP, announced by local broadcasts. */
@RunWith(RobolectricTestRunner::class)
class RequestTaskTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Storage is reset when each test instance is built, so it is bound to this test's Application
     * before setUp runs.
     */
    init { freshStorage() }
    private val server = MockWebServer()
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            broadcasts.add(intent)
        }
    }

    @Before
    fun setUp() {
        server.start()
        val filter = IntentFilter("action_task_started").apply { addAction("action_task_finished") }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun runTask(task: LocalBroadcastTask): Response? {
        // get() blocks until the task has run on the executor. LocalBroadcastManager delivers
        // broadcasts through the main looper, so the broadcasts the task sent arrive only when the
        // looper is idled on the next line.
        ThreadPoolHolder.getExecutor().submit(task).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("action_task_started", "action_task_finished"), broadcasts.map { it.action })
        assertTrue(broadcasts.all { it.getStringExtra("extra_task_tag") == task.getTaskTag() })
        // The response is read from the last broadcast, the finished one, and is null when that
        // broadcast has no extra_response.
        return broadcasts.last().getParcelableExtra("extra_response")
    }

    @Test
    fun answerIsParsedAndBroadcastAsFinished() {
        server.enqueue(MockResponse().setBody("<p>Line 4 diverted</p>"))

        val response = runTask(UrlHtmlRequest(server.url("/news/7/").toString(), context))

        assertTrue(response is UrlHtmlResponse && response.isSuccess())
        assertEquals("<p>Line 4 diverted</p>", (response as UrlHtmlResponse).newsHtml)
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        assertEquals("/news/7/", sent.path)
        // Besides the method and path, the request must carry the gs-app-id header.
        assertEquals("YOUR_APP_ID", sent.getHeader("gs-app-id"))
    }

    @Test
    fun errorStatusReachesTheScreensAsAFailedResponse() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))

        // A 404 still produces a Response, but of the base type rather than a UrlHtmlResponse, and
        // isNotFound reports that status.
        val response = runTask(UrlHtmlRequest(server.url("/news/404/").toString(), context))!!

        assertFalse(response is UrlHtmlResponse)
        assertFalse(response.isSuccess())
        assertTrue(response.isNotFound())
    }
}
