/*
 * Lists the departures at one stop. When a departure is tapped, it fetches the stop times of that
 * departure's trip and hands them to the host bottom sheet. newInstance puts the stop id into the
 * arguments, onCreate requires it, and onResume starts the stop-times request while loaded is
 * false. onTaskStarted and onTaskFinished route each task's callbacks by tag to the progress bar
 * and to the two result handlers. With no host listener attached, a tap goes to the activity
 * instead.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager

import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopTimesOfTripResponse
import it.fenvivo.generic.rest.response.infomobile.StopTimesResponse
import it.fenvivo.generic.views.SmartRecyclerView

import java.util.concurrent.Future

import org.xms.g.maps.model.LatLng

class StopTimesFragment : ChildFragmentCallback(), StopTimeListener, View.OnClickListener {
    companion object {
        val TAG: String = StopTimesFragment::class.java.simpleName

        /**
         * Only stop.stopId goes into the arguments, and onCreate throws a RuntimeException if that
         * key is missing.
         */
        fun newInstance(stop: Stop): StopTimesFragment {
            val fragment = StopTimesFragment()
            val extras = Bundle()
            extras.putString("stop_id", stop.stopId)
            fragment.arguments = extras

            return fragment
        }
    }

    private lateinit var stopId: String
    private var loaded = false

    /**
     * These hold the Futures returned by launchTaskFromUnit. Only tripFuture is passed to
     * cancelFuture.
     */
    private var stopsFuture: Future<*>? = null
    private var tripFuture: Future<*>? = null

    private var stopTimesAdapter: StopTimeAdapter2? = null
    /**
     * The adapter wraps this same instance, so onStopTimesLoaded clears and refills it in place
     * rather than replacing it.
     */
    private val stopTimes = ArrayList<StopTime2>()

    var listener: StopTimesListener? = null

    /**
     * Set on tap before the trip request starts. onTripStopTimesLoaded reads its trip with !!, so
     * a trip result that arrives with no selection throws.
     */
    private var selectedStopTime: StopTime2? = null

    private var parentFragment:BaseBottomSheetFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments == null || !arguments!!.containsKey("stop_id")) {
            throw RuntimeException("Mising parameter")
        }
        stopId = requireArguments().getString("stop_id")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = LayoutInflater.from(context).inflate(
            R.layout.fragment_stop_times,
            container,
            false
        )

        (rootView.findViewById(R.id.recyclerView) as SmartRecyclerView).setEmptyView(R.layout.view_empty_stop_times)

        // The inner recycler of SmartRecyclerView gets a vertical list layout. The adapter is
        // attached only after a successful load.
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        (rootView.findViewById(R.id.recyclerView) as SmartRecyclerView).recyclerView.layoutManager = llm

        return rootView
    }

    override fun onResume() {
        super.onResume()

        parentFragment?.screenName = TAG

       if (!loaded) {
           loadStops()
       }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.actionButton).visibility = View.GONE
    }

    /**
     * Both tags show the progress bar, and any other tag is ignored.
     */
    override fun onTaskStarted(taskTag: String) {
        when (taskTag) {
            "2R385t" -> showProgress()
            "AgM" -> showProgress()
        }
    }

    /**
     * The first tag's result fills the stop list and the second goes to the trip handler. status
     * is not used here.
     */
    override fun onTaskFinished(taskTag: String, response: it.fenvivo.generic.rest.response.base.Response?, status: Int) {
        when (taskTag) {
            "2R385t" -> onStopTimesLoaded(response)
            "AgM" -> onTripStopTimesLoaded(response)
        }
    }

    override fun onParentFragmentAttached(parent: BaseBottomSheetFragment) {
        // parentFragment is stored before the type check, so it stays set even when the
        // RuntimeException below is thrown.
        parentFragment = parent
        if (parent !is StopTimesListener) {
            throw RuntimeException("Parent fragment has to implement child interface!!")
        }

        // This is a smart cast from the check above. From here on, taps load trip stop times
        // instead of notifying the activity.
        this.listener = parent
    }

    override fun retryTask(taskTag: String, status: Int) {
    }

    override fun clearContent() {
    }

    /**
     * Only the trip request is cancelled; the stop-times request always runs to completion.
     */
    private fun cancelStopsTask() {
        cancelFuture(tripFuture)
    }

    private fun loadStops() {
        stopsFuture = launchTaskFromUnit({
            StopTimesRequest(fragmentContext!!, stopId)
        }, isRetryable = false)
    }

    private fun loadNearbyStops(tripId: String, location: LatLng? = null) {
        // The previous tripFuture is handed to cancelFuture before it is replaced by the new
        // request.
        cancelStopsTask()

        tripFuture = launchTaskFromUnit({
            StopTimesOfTripRequest(fragmentContext!!, tripId, location)
        }, isRetryable = true)
    }

    private fun onStopTimesLoaded(response: it.fenvivo.generic.rest.response.base.Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    // The list is replaced, not appended to: with 5 old entries and 3 new results,
                    // the list ends with 3 rows.
                    stopTimes.clear()
                    val stops = (response as StopTimesResponse).results!!
                    stopTimes.addAll(stops)
                    // Created only once, because it wraps stopTimes itself. Later loads just
                    // reattach it and call notifyDataSetChanged.
                    if (stopTimesAdapter == null) {
                        stopTimesAdapter = StopTimeAdapter2(stopTimes, requireContext(), this, false)
                    }

                    (view?.findViewById<View>(R.id.recyclerView) as SmartRecyclerView).recyclerView.adapter = stopTimesAdapter
                    stopTimesAdapter?.notifyDataSetChanged()

                    if (stopTimes.isEmpty()) {
                        showEmptyMessage()
                    }

                    return
                } else if (response.isUnauthorized) {
                    baseActivity?.onLogout()
                    return
                } else if (response.hasErrorMessage()) {
                    // Showing the dialog needs an attached context, so the message is dropped once
                    // the fragment is no longer added.
                    if (isAdded) {
                        UiHelper.showMessageDialog(
                            requireContext(),
                            response.errorMessage!!
                        )
                    }
                    return
                }
            }

            // Reached for a null response, or for a failure that is neither unauthorized nor
            // carries an error message.
            showConnectionError(true)
        } finally {
            // Runs on every path, including the early returns above, so the progress bar shown in
            // onTaskStarted is hidden.
            hideProgress()
        }
    }

    private fun onTripStopTimesLoaded(response: it.fenvivo.generic.rest.response.base.Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    val trip = (response as StopTimesOfTripResponse).stopTimes
                    // Reports the tapped departure's trip together with the returned list. Both
                    // values are dereferenced with !!.
                    listener?.onRouteStopTimes(selectedStopTime!!.trip!!, trip!!)
                    return
                } else if (response.isUnauthorized) {
                    listener?.onLogout()
                    return
                } else if (response.hasErrorMessage()) {
                    if (isAdded) {
                        UiHelper.showMessageDialog(
                            requireContext(),
                            response.errorMessage!!
                        )
                    }
                    return
                }
            }

            showConnectionError(true)
        } finally {
            hideProgress()
        }
    }

    private fun showEmptyMessage() {
        (view?.findViewById<View>(R.id.emptyMessage) as AppCompatTextView).setText(R.string.no_stops_at_the_moment)
    }

    override fun getProgressBar(): ContentLoadingProgressBar? {
        return view?.findViewById(R.id.progressBar)
    }

    override fun getCoordinatorLayout(): CoordinatorLayout {
        // The !! makes this throw if it is called while the fragment has no view.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun onStopTimeClick(stopTime: StopTime2) {
        selectedStopTime = stopTime
        // Shown on its own by an activity (no host sheet), the departure's trip opens there.
        if (listener == null) return (activity as? Listener)?.onStopTimeChosen(stopTime, null) ?: Unit

        // With a host listener, a tap starts the trip stop-times request for the tapped
        // departure's trip id.
        loadNearbyStops(stopTime.trip?.id.toString())
    }

    override fun onClick(v: View?) {
       //Empty
    }

    override fun isDismissible(): Boolean {
        return false
    }

    /** The activity showing this fragment on its own: it opens the chosen departure's trip. */
    interface Listener {
        fun onStopTimeChosen(stopTime: StopTime2, date: String?)
    }

    /**
     * The host bottom sheet must implement this, as onParentFragmentAttached enforces. It receives
     * the tapped trip with its stop times.
     */
    interface StopTimesListener: BaseFragment.FragmentListener {
        fun onRouteStopTimes(trip: Trip3, stopTimes: ArrayList<StopTime2>)
    }
}
