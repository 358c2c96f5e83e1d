/*
 * Opens NewsActivity on the feed from standIns(), waits for the list to fill, and lays it out by
 * hand so rows exist. It then taps the first row and checks the article HTML that the
 * WebViewFragment loads. The second test keeps every core worker of the shared executor busy, so
 * the article request can run only after the activity is paused and stopped. It then checks that
 * the article still shows after restart.
 */
package it.fenvivo.generic.activities

import android.os.Looper
import android.widget.TextView
import it.fenvivo.generic.R
import it.fenvivo.generic.views.CustomWebView
import it.fenvivo.generic.views.SmartRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import unnamed.ThreadPoolHolder
import unnamed.WebViewFragment
import unnamed.standins.standIns

/** News (NewsActivity): the app manager's RSS feed parsed into the list (title, description, date), a row opening its article. */
@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {

    /**
     * Polls for up to 5 seconds, sleeping 10 ms between idles of the main looper, so work posted
     * from background threads gets run. On timeout it returns without failing and leaves the
     * failure to the assertions that follow.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun feedRowsShowTheItemsAndOpenTheirArticle() {
        standIns()
        val news = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val list = news.findViewById<SmartRecyclerView>(R.id.smartRecyclerView).recyclerView
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // RecyclerView creates no child views until it is measured and laid out, so getChildAt(0)
        // would return null without these two calls.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("Linea 4 deviata", row.findViewById<TextView>(R.id.tv_news_title).text.toString())
        assertEquals("Dal lunedì la linea 4 è deviata per i lavori in Via Sonnino.", row.findViewById<TextView>(R.id.tv_news_description).text.toString())
        // Only the time and zone are fixed; the day and date are matched by their shape.
        assertTrue(row.findViewById<TextView>(R.id.tv_news_pub_date).text.matches(Regex("\\w{3}, \\d{1,2} \\w{3} \\d{4} 09:00:00 GMT")))

        row.performClick()
        idleUntil { news.supportFragmentManager.findFragmentById(R.id.fragment_container) is WebViewFragment }
        val web = news.findViewById<CustomWebView>(R.id.webView).wv
        idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL!!.data.contains("<h1>Linea 4 deviata</h1>"))
        assertEquals("Linea 4 deviata", news.title)
    }

    @Test
    fun anArticleThatLoadsWhileTheUserIsAwayShowsOnTheirReturn() {
        standIns()
        val controller = Robolectric.buildActivity(NewsActivity::class.java).setup()
        val news = controller.get()
        val list = news.findViewById<SmartRecyclerView>(R.id.smartRecyclerView).recyclerView
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // the app's workers are busy, so the article's request runs only once the user has left the app
        val pool = ThreadPoolHolder.getExecutor()
        val busy = CountDownLatch(1)
        // One blocking task per core thread fills the pool, so the article request waits in the
        // queue until countDown.
        repeat(pool.corePoolSize) { pool.submit { busy.await() } }
        list.getChildAt(0).performClick()
        idleUntil { news.supportFragmentManager.findFragmentById(R.id.fragment_container) is WebViewFragment }
        controller.pause().stop()
        busy.countDown()
        // Waits, while the activity is stopped, until the released tasks and the queued request
        // have finished.
        idleUntil { pool.activeCount == 0 && pool.queue.isEmpty() }

        controller.restart().resume()
        val web = news.findViewById<CustomWebView>(R.id.webView).wv
        idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL!!.data.contains("<h1>Linea 4 deviata</h1>"))
    }
}
