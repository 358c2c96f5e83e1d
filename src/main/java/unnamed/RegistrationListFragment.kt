/*
 * Shows trip records page by page, on top of PagedListFragment. A page request from loadPage goes
 * to requestRecords, which cancels any earlier request and starts a TravelRecordsTask. When a task
 * tagged "9dw" finishes, onTaskFinished passes its response and page number to handleResponse.
 * handleResponse merges the results into the records list, creates the adapter on first success,
 * and always ends by updating the loading state. onAttach requires the host Context to implement
 * SessionsFragmentListener.
 */
package unnamed

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.TravelRecordListResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class RegistrationListFragment : PagedListFragment() {

    private var adapter: TravelRecordAdapter? = null
    private var requestFuture: Future<*>? = null
    private var listener: SessionsFragmentListener? = null
    /**
     * Gathers results across pages, and the adapter is built from this list.
     */
    private var records = ArrayList<TripRecord>()


    fun cancelRequest() = cancelFuture(requestFuture)

    /**
     * Only the newest request's future is kept, so an older task is cancelled before a new one
     * starts; getAppContext()!! throws if there is no context.
     */
    fun requestRecords(startPage: Int) {
        cancelRequest()
        requestFuture = startTask(TravelRecordsTask(getAppContext()!!, startPage), true)
    }

    override fun loadPage(startPage: Int) {
        requestRecords(startPage)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context !is SessionsFragmentListener) {
            throw RuntimeException("$context must implement OnSessionsFragmentInteractionListener")
        }

        listener = context
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun handleResponse(response: Response?, pageNumber: Int) {
        // Paging stops by default and only a successful response can turn it back on, so an error
        // page ends the list.
        setHasMore(false)

        try {
            if (response != null && response.isSuccess) {
                val travelRecordsResponse = response as TravelRecordListResponse
                setHasMore(travelRecordsResponse.hasNext())

                // The first page has no previous page and clears the old records; page 2 then
                // appends to page 1.
                if (!travelRecordsResponse.hasPrevious()) {
                    records.clear()
                }

                // A successful response with null results throws here, but the finally block still
                // hides loading.
                records.addAll(travelRecordsResponse.results!!)

                // The adapter is built only once; later pages only call notifyDataSetChanged.
                if (adapter == null) {
                    adapter = TravelRecordAdapter(records, getAttachedContext()!!)
                    setupAdapter()
                }

                adapter?.notifyDataSetChanged()
            } else if (response != null && response.isUnauthorized) {//Sessione scaduta
                logout()
            } else if (response != null && response.hasErrorMessage) {
                // The dialog is shown only while the fragment is added; a null response also falls
                // through to the connection error below.
                if (isAdded) UiHelper.showCancelableMessageDialog(getAttachedContext()!!, response.errorMessage!!, false)
            } else {
                showConnectionError(true)
            }
        } finally {
            // This runs on every path, including exceptions, so the loading indicator and the
            // more-items footer never stay stale.
            hideLoading()
            adapter?.updateLoading(isHasMore())
        }
    }

    override fun getLayoutId(): Int
        = R.layout.fragment_list

    override fun getScreenName(): String? {
        return "lista_registrazioni"
    }

    override fun onResume() {
        super.onResume()

        setTitleRes(R.string.section_sessions)
    }

    override fun onTaskFinished(tag: String, response: Response?, pos: Int) {
        super.onTaskFinished(tag, response, pos)

        // The pos value is used as the page number.
        if (tag == "9dw") {
            handleResponse(response, pos)
        }
    }

    override fun onRetryTask(tag: String, pos: Int) { }

    override fun onTaskStarted(tag: String) {
        super.onTaskStarted(tag)

        if (tag == "9dw") {
            // The isLoading check stops a task start from calling resetAndLoad again while a load
            // is already running.
            if (!isLoading) resetAndLoad(showLoading = true)
        }
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipeRefreshLayout)
    }

    override fun getRootLayout(): CoordinatorLayout {
        // Throws if called when the fragment has no view.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.recyclerView)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    override fun getEmptyViewId(): Int {
        return R.layout.empty_paged_list
    }

    override fun isDataLoaded(): Boolean {
        return false
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun cancelPendingWork() { }

    override fun isSwipeable(viewType: Int): Boolean {
        return false
    }

    interface SessionsFragmentListener

    companion object {

        fun newInstance(): Fragment {
            return RegistrationListFragment()
        }
    }
}
