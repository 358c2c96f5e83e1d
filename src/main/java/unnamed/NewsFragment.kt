/*
 * Shows a refreshable list of news feed items on a paged-list screen, loads them with a background
 * task and passes taps on to the host activity. loadPage ignores the page number and calls
 * loadNews. loadNews cancels any running task, then launches a NewsTask and keeps its Future in
 * task. The base class reports when a task starts and finishes, by tag. Only the tag "1Tb6P5iw"
 * shows the spinner and builds a new RssItemAdapter from the NewsResponse. The host must implement
 * NewsListener, or onAttach throws.
 */
package unnamed

import android.content.Context
import android.os.Bundle

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.other.NewsResponse
import it.fenvivo.generic.views.SmartRecyclerView

import java.util.concurrent.Future

class NewsFragment : PagedListFragment(), RssItemAdapter.OnRssItemClickListener {
    private var listener: NewsListener? = null

    /**
     * Future of the latest NewsTask; each loadNews replaces it, so this fragment runs only one
     * load at a time.
     */
    private var task : Future<*>? = null

    /**
     * Null until the first successful load; each load replaces it with a fresh adapter rather than
     * updating the old one.
     */
    private var adapter: RssItemAdapter? = null

    fun cancelTask() {
        cancelFuture(task)
    }

    override fun getRootLayout(): CoordinatorLayout {
        // The !! makes this throw if it is called before the view exists or after it is destroyed.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun cancelPendingWork() {

    }

    /**
     * Every page number triggers the same full reload, so paging repeats one request.
     */
    override fun loadPage(page: Int) {
        loadNews()
    }

    override fun isDataLoaded(): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun isSwipeable(position: Int): Boolean {
        return false
    }

    override fun getScreenName(): String {
        return "news"
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun onRetryTask(taskTag: String, type: Int) {

    }

    override fun getEmptyViewId(): Int
        = R.layout.view_empty_news

    override fun getLayoutId(): Int
        = R.layout.fragment_news

    /**
     * Items with a null link are dropped here and never reach the listener.
     */
    override fun onRssItemClicked(item: FeedItem) {
        if (item.link != null) {

            item.let {
                listener?.onItemClick(item)
            }
        }
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipeRefresh)
    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.smartRecyclerView)
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing fast here keeps listener set for the whole attached lifetime; onDetach clears
        // it, so the ?. call ignores clicks after detach.
        if (context is NewsListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_news)
    }

    fun loadNews() {
        // Cancelling first stops an earlier request from finishing after a newer one and
        // overwriting its adapter.
        cancelTask()
        task = launchTask(
            NewsTask(getAppContext()!!), true)
    }

    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)
        if (taskTag == "1Tb6P5iw") {
            onNewsLoaded(taskTag, response)
        }
    }

    fun onNewsLoaded(taskTag: String, response: Response?) {
        try {
            // A null or failed response shows the connection error for this tag and leaves the
            // adapter untouched, so the old list stays.
            if (response == null || !response.isSuccess) {
                showConnectionError(true, taskTag)
                return
            }

            // Unchecked cast: a successful response with this tag is taken to be a NewsResponse,
            // and any other type throws ClassCastException.
            val newsResponse = response as NewsResponse

            adapter = RssItemAdapter(getAppContext()!!, newsResponse.rssItems, this)
            setupAdapter()
        } finally {
            hideLoading()
        }
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if (taskTag == "1Tb6P5iw") {
            showLoading()
        }
    }

    interface NewsListener {
        fun onItemClick(item: FeedItem)
    }

    companion object {
        val TAG = NewsFragment::class.java.simpleName

        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = NewsFragment()
            // The arguments are empty, so every instance starts in the same state.
            return fragment.withArguments(args)
        }
    }
}
