/*
 * Lists stops inside a bottom-sheet parent. Stops come either from the arguments, parsed in
 * onCreate, or from a StopsRequest started on the first location update. Replies arrive through
 * onTaskFinished, matched by task tag, or as an EventBus StopsResponse. Both paths rebuild the
 * NearStopListAdapter and attach it to the SmartRecyclerView. The parent registers through
 * onParentFragmentAttached and receives clicked stops as a StopSelectionListener. Once
 * locationRequested is set, later location updates start no fetch.
 */
package unnamed

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.views.SmartRecyclerView
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.concurrent.Future

class StopsListFragment : ChildFragmentCallback(), NearStopListAdapter.OnStopClickListener, View.OnClickListener {

    private var stops: ArrayList<Stop>? = null
    private var adapter: NearStopListAdapter? = null
    private var parentFragment: BaseBottomSheetFragment? = null
    private var listener: StopSelectionListener? = null
    private var pendingTask: Future<*>? = null
    private var locationRequested = false

    override fun getProgressBar(): ContentLoadingProgressBar? {
        return view?.findViewById(R.id.fragment_stops_list_progress)
    }

    override fun getCoordinatorLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)
        // Replies are routed by task tag; only this one tag gets extra handling, and other tags
        // get only the superclass handling.
        when (taskTag) {
            "7ns1rE" -> handleStopsResponse(taskTag, response, requestCode)
        }
    }

    override fun retryTask(taskTag: String, page: Int) {
        // A retry for that tag reruns the last task through retryLastTask.
        when (taskTag) {
            "7ns1rE" -> retryLastTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if (containsKey(KEY_STOPS)) {
                // The stop list is stored as JSON; the TypeToken keeps the generic ArrayList<Stop>
                // type for parsing.
                val jsonStops = requireArguments().getString(KEY_STOPS)!!
                stops = fromJsonType(jsonStops, object : TypeToken<ArrayList<Stop>>() {}.type)
            }
        }
        // When stops are supplied and KEY_HAVE_TO_REQUEST_STOPS is false, location updates do not trigger a fetch.
        locationRequested = arguments?.getBoolean(KEY_HAVE_TO_REQUEST_STOPS, true) == false && stops?.isNotEmpty() == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_stops_list, container, false)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        rootView.findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view).apply {
            this.recyclerView.layoutManager = layoutManager
        }

        // The adapter is built here only from supplied stops and is attached in onResume. Without
        // supplied stops it stays null until a reply arrives.
        if (adapter == null && stops != null) {
            adapter = NearStopListAdapter(requireContext(), stops!!, this)
        }
        return rootView
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // The first update sets the flag and fetches page 1; later updates do nothing. If onCreate
        // already set the flag, no fetch happens at all.
        if (!locationRequested) {
            synchronized(java.lang.Boolean.valueOf(locationRequested)) {
                if (!locationRequested) {
                    locationRequested = true
                    fetchStopsNear(location, 1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The parent reports this fragment's simple class name as its screen name while it is
        // showing.
        parentFragment?.screenName = TAG
        if (adapter != null) {
            requireView().findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view).apply {
                this.recyclerView.adapter = adapter
            }
        }
        if (stops?.isNotEmpty() == true) {
            updateViewState()
        }
    }

    /**
     * Success replaces stops and the adapter with the results. Unauthorized logs out through the
     * base activity. A server message shows in a dialog only while the fragment is added. Anything
     * else, including a null response, shows a connection error that can retry with the same tag
     * and request code.
     */
    private fun handleStopsResponse(taskTag: String?, response: Response?, requestCode: Int) {
        try {
            if (response != null) {
                when {
                    response.isSuccess -> {
                        // A successful reply of any other type throws ClassCastException here; the
                        // finally block still runs.
                        val stopsResponse = response as StopsResponse
                        this.stops = stopsResponse.results
                        this.adapter = NearStopListAdapter(requireContext(), this.stops!!, this)
                        requireView().findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view).apply {
                            this.recyclerView.adapter = adapter
                        }
                        if (this.stops?.isNotEmpty() == true) {
                            updateViewState()
                        }
                    }
                    response.isUnauthorized -> {
                        // With no base activity this returns early, but the finally block still
                        // calls updateViewState.
                        baseActivity?.onLogout() ?: return
                    }
                    response.hasErrorMessage() -> {
                        if (isAdded) {
                            UiHelper.showMessageDialog(requireContext(), response.errorMessage!!)
                        }
                    }
                    else -> {
                        showConnectionError(true, taskTag, requestCode)
                    }
                }
            } else {
                showConnectionError(true, taskTag, requestCode)
            }
        } finally {
            updateViewState()
        }
    }

    @Subscribe
    fun onStopsResponse(stopsResponse: StopsResponse?) {
        stopsResponse ?: return
        this.stops = stopsResponse.results
        this.adapter = NearStopListAdapter(requireContext(), this.stops!!, this)
        requireView().findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view).apply {
            this.recyclerView.adapter = adapter
        }
        if (this.stops?.isNotEmpty() == true) {
            updateViewState()
        }
    }

    override fun onLocationPermissionsObtained() {}

    override fun onStopClicked(stop: Stop) {
        // Does nothing until a parent is attached, because listener starts as null.
        listener?.onStopSelected(stop)
    }

    override fun onParentFragmentAttached(fragment: BaseBottomSheetFragment) {
        // parentFragment is stored before the check. The parent must also implement
        // StopSelectionListener, or a RuntimeException is thrown.
        this.parentFragment = fragment
        if (fragment is StopSelectionListener) {
            this.listener = fragment
        } else {
            throw RuntimeException("Parent fragment has to implement child interface!!")
        }
    }

    override fun requiresLocation(): Boolean {
        return true
    }

    fun onTaskProgress(taskTag: String, requestCode: Int) {}

    override fun onClick(v: View?) {}

    private fun cancelPendingTask() {
        cancelFuture(pendingTask)
    }

    private fun fetchStopsNear(location: Location, page: Int) {
        // Any earlier request is cancelled first, so pendingTask holds only the latest Future.
        // When there is no connection, onNoConnection gets the tag, the result and the page.
        cancelPendingTask()
        pendingTask = launchTaskFromUnit({
            StopsRequest(location.latitude, location.longitude, fragmentContext!!, page)
        }, true, { taskTag, result ->
            onNoConnection(taskTag, result, page)
        })
    }

    interface StopSelectionListener : BaseFragment.FragmentListener {

        fun onStopSelected(stop: Stop)

    }

    companion object {

        private const val KEY_STOPS = "key_stops"
        private const val KEY_HAVE_TO_REQUEST_STOPS = "key_have_to_request_stops"

        private val TAG = StopsListFragment::class.java.simpleName

        /**
         * Null stops leave KEY_STOPS out, so stops stays null in onCreate. With haveToRequestStops
         * false and a non-empty list, location updates start no fetch.
         */
        fun newInstance(stops: ArrayList<Stop>?, haveToRequestStops: Boolean): StopsListFragment {
            val args = Bundle().apply {
                if (stops != null) {
                    putString(KEY_STOPS, toJson(stops))
                }
                putBoolean(KEY_HAVE_TO_REQUEST_STOPS, haveToRequestStops)
            }
            val fragment = StopsListFragment().apply {
                arguments = args
            }
            return fragment
        }

        fun getLogTag(): String {
            return TAG
        }

    }
}
