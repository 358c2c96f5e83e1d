/*
 * Shows the user's trips in a pull-to-refresh list and passes taps on it to the hosting activity.
 * The host must implement MyItinerariesFragmentListener, which is checked in onAttach and cleared
 * in onDetach, so back and trip-open requests reach it only while attached. Loading runs from
 * loadPage to requestTrips, which launches a CrowdingRequest. The task callbacks tagged "afo5"
 * show the loading indicator and then pass the response to handleTripsResponse, which builds a new
 * TripPathAdapter and calls setupAdapter. getAdapter returns that field, so it stays null until
 * the first successful response.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TripsFroCrowdingResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class MyItinerariesFragment : PagedListFragment(), View.OnClickListener, TripPathAdapter.OnTripClickListener {

    override fun isRefreshEnabled(): Boolean
        = true

    override fun getRefreshLayout(): SwipeRefreshLayout?
        = view?.findViewById(R.id.pullRefreshLayoutMyTripsPage)

    override fun getLayoutId(): Int
        = R.layout.fragment_my_itineraries

    /**
     * The non-null assertion throws if this is called while the fragment has no view.
     */
    override fun getRootLayout(): CoordinatorLayout
        = view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!

    val isTopNavigationEnabled: Boolean
        get() = false

    override fun isDataLoaded(): Boolean
        = true

    override fun shouldAddDivider(): Boolean
        = false

    override fun getScreenName(): String
        = "miei_viaggi"

    private var listener: MyItinerariesFragmentListener? = null

    private var tripsAdapter: TripPathAdapter? = null

    private var tripsRequest: Future<*>? = null

    override fun getAdapter(): RecyclerView.Adapter<*>?
        = tripsAdapter

    override fun getSmartRecyclerView(): SmartRecyclerView?
        = view?.findViewById(R.id.recyclerMyTrips)

    override fun getEmptyViewId(): Int {
        return R.layout.empty_view_my_trips
    }

    override fun isSwipeable(position: Int): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails here at attach time, not later on the
        // first tap.
        if (context is MyItinerariesFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnMyItinerariesFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        // Cleared before super so that later clicks hit the safe calls in onClick and onTripClick
        // and do nothing.
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button goes to onClick, which asks the host to go back.
        view.findViewById<AppCompatButton>(R.id.buttonGotIt).setOnClickListener(this)
    }

    /**
     * Taps on the back image and on the "got it" button both ask the host to go back.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.imageBack || v?.id == R.id.buttonGotIt) {
            listener?.onBackRequested()
        }
    }

    override fun onTripClick(trip: CrowdingTrip) {
        listener?.onTripOpened(trip)
    }

    fun cancelTripsRequest() {
        cancelFuture(tripsRequest)
    }

    /**
     * startsAt is not used, so every page load requests the whole list again.
     */
    override fun loadPage(startsAt: Int) {
        requestTrips()
    }

    fun requestTrips() {
        // Cancelling the previous Future first means tripsRequest only ever tracks the latest
        // request.
        cancelTripsRequest()

        val task = CrowdingRequest(appContext!!)

        // The returned Future is kept so that cancelTripsRequest can cancel it later.
        tripsRequest = launchTask(task, true)
    }


    /**
     * A null response or a failure without a message shows a connection error. A success replaces
     * the adapter. A failure with a message shows a dialog, but only while the fragment is added.
     * The finally block hides loading on every path, including a thrown exception.
     */
    private fun handleTripsResponse(taskTag: String, response: Response?, requestCode: Int) {
        try {
            when {
                response == null -> showConnectionError(true, taskTag, requestCode)
                response.isSuccess -> {
                    // A successful response is cast to TripsFroCrowdingResponse. Null results
                    // become an empty list, so the adapter is still built and the empty view can
                    // show.
                    tripsAdapter = TripPathAdapter(
                            attachedContext!!,
                            (response as TripsFroCrowdingResponse).results
                                    ?: arrayListOf(), this)
                    setupAdapter()
                }
                response.hasErrorMessage() -> {
                    if (isAdded) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                }
                else -> showConnectionError(true, taskTag, requestCode)
            }
        } finally {
            hideLoading()
        }
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {
    }

    override fun onTaskStarted(taskTag: String) {
        // Only the "afo5" tag shows loading; starts of other tasks are ignored.
        if (taskTag == "afo5") {
            showLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        // Responses from tasks with other tags are dropped without handling.
        if (taskTag == "afo5") {
            handleTripsResponse(taskTag, response, requestCode)
        }
    }

    override fun cancelPendingWork() {
    }

    interface MyItinerariesFragmentListener {

        fun onBackRequested()

        fun onTripOpened(trip: CrowdingTrip)
    }

    companion object {

        fun newInstance(): Fragment {
            return MyItinerariesFragment()
        }
    }
}
