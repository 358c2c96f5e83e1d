/*
 * Lists the user's favourite stops and keeps the local Stop box in step with the server. On start,
 * the favourite stops in the box are read on a background thread and copied into savedStops, the
 * list the adapter was built on in onCreate. loadPage launches StopsRequest2. Its result reaches
 * handleResponse through onTaskFinished and replaces the box contents with the server list, after
 * any local stop the server lacks is passed again to FavouritesIntentService. Swiping a row
 * removes it from the screen at once and asks the same service to remove it.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.services.FavouritesIntentService
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future
import kotlin.concurrent.thread
import unnamed.AppStorage
import unnamed.Logger
import unnamed.NearStopListAdapter
import unnamed.PagedListFragment
import unnamed.StopBox
import unnamed.StopsRequest2
import unnamed.UiHelper
import it.fenvivo.generic.R
import unnamed.replaceAll

/**
 * Shows the stops stored locally as favourites and reconciles them with the server list fetched by
 * StopsRequest2; the host context must implement StopChangeListener.
 */
class SavedStopsFragment : PagedListFragment(), NearStopListAdapter.OnStopClickListener {

    var listener: StopChangeListener? = null

    private var adapter: NearStopListAdapter? = null

    /**
     * The local store of Stop objects, opened in onCreate. If it is still null, a server response
     * is dropped.
     */
    private var stopBox: StopBox<Stop>? = null
    /**
     * The list the adapter was created with. It is always refilled in place and never replaced.
     */
    private val savedStops = ArrayList<Stop>()
    var loadTask: Future<*>? = null

    override fun getEmptyViewId(): Int {
        return R.layout.view_empty_saved_stops
    }

    override fun isDataLoaded(): Boolean {
        val validToken = AppStorage.getInstance().hasToken()
        val needSync = AppStorage.getInstance().isFavouritesStopsSync()
        Logger.log(TAG, "HasToken $validToken, AreFavouriteStopsSync $needSync")
        // PagedListFragment reloads on resume while this is true: with a token, until the sync
        // flag is set; without a token the device's own list is kept.
        return validToken && !needSync
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_saved_stops
    }

    fun cancelLoadTask() {
        cancelFuture(loadTask)
    }

    /**
     * Cancels a running load before starting a new one, so only the latest result is handled.
     */
    fun startLoadTask() {
        cancelLoadTask()
        loadTask = launchTask(StopsRequest2(requireAppContext()!!), true)
    }

    override fun onTaskFinished(taskTag: String, response: Response?, identifier: Int) {
        super.onTaskFinished(taskTag, response, identifier)
        // Only this one tag is handled here; all other tags reach only the superclass.
        when (taskTag) {
            "59WF" ->                 handleResponse(taskTag, response)
        }
    }

    fun handleResponse(taskTag: String, response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    // A successful response is treated as a StopsResponse with non-null results.
                    // Every server stop is marked as a favourite before it is stored.
                    val favourites = (response as StopsResponse).results!!
                    favourites.forEach {
                        it.isFavourite = true
                    }
                    // Returning here still runs the finally block, so loading is hidden, but the
                    // sync flag stays unset.
                    val box = stopBox ?: return
                    // Local stops that are missing from the server list
                    val localSavedStops = box.all
                    // Matching uses Stop equality. For example, with local A and B and server B
                    // and C, A is passed again to the service and the box becomes B and C.
                    localSavedStops.removeAll(favourites)
                    localSavedStops.forEach {
                        FavouritesIntentService.add(requireAppContext()!!, it)
                    }
                    box.replaceAll(favourites)
                    // Set only once the box matches the server list, which makes isDataLoaded
                    // return true while a token exists.
                    AppStorage.getInstance().setFavouritesStopsSync()
                    // Refresh the in-memory list
                    savedStops.clear()
                    savedStops.addAll(box.all)
                    setupAdapter()
                } else {
                    // An unauthorized reply ends the session. A server message is shown as a
                    // dialog only while the fragment is added and started. Other failures, and a
                    // null response, show a connection error tagged for retry through onRetryTask.
                    if (response.isUnauthorized) {
                        logout()
                    } else {
                        if (response.hasErrorMessage()) {
                            if (isAddedAndStarted) {
                                UiHelper.showMessageDialog(
                                    requireAttachedContext()!!,
                                    response.errorMessage!!
                                )
                            }
                        } else {
                            showConnectionError(true, taskTag)
                        }
                    }
                }
            } else {
                showConnectionError(true, taskTag)
            }
        } finally {
            // Runs on every path, including the early return when the box is missing.
            hideLoading()
        }
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        when (taskTag) {
            "59WF" ->                 showLoading()
        }
    }

    override fun onRetryTask(taskTag: String, p1: Int) {
        // A retry runs the same stops request again.
        when (taskTag) {
            "59WF" -> startLoadTask()
        }
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun loadPage(page: Int) {
        startLoadTask()
    }

    override fun onStopClicked(stop: Stop) {
        listener?.onStopChanged(stop)
    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.list)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is StopChangeListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        } else {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MyApplication.boxStore must already be set when the first instance is created.
        stopBox = MyApplication.boxStore!!.boxFor(
            Stop::class.java
        )
        // The adapter keeps a reference to savedStops, so later in-place changes to that list are
        // what it shows.
        adapter = NearStopListAdapter(requireAttachedContext()!!, savedStops, this)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStart() {
        super.onStart()
        // Reads the box off the main thread; savedStops is cleared and filled on the UI thread,
        // since the adapter shares the same list.
        thread {
            // Only stops flagged as favourites are shown here, while handleResponse works on the
            // whole box. If the activity is gone by the time the read finishes, the result is
            // discarded.
            val stops = stopBox!!.all!!.filter { it.isFavourite }
            lifecycleActivity?.runOnUiThread {
                savedStops.clear()
                savedStops.addAll(stops)
                setupAdapter()
            }
        }
    }

    override fun onItemDismissed(position: Int) {
        super.onItemDismissed(position)
        // The stop is read before it is removed. The position must be a valid index into
        // savedStops, and the stop must have a non-null stopId.
        val stop = savedStops[position]
        savedStops.removeAt(position)
        adapter?.notifyItemRemoved(position)
        FavouritesIntentService.remove(requireAppContext()!!, stop.stopId!!)
    }

    interface StopChangeListener {
        fun onStopChanged(stop: Stop?)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return null
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return null
    }

    /**
     * There is no refresh layout, so data loads only through loadPage and retries.
     */
    override fun isRefreshEnabled(): Boolean {
        return false
    }

    override fun cancelPendingWork() {

    }

    /**
     * Every row can be swiped away, and swipes go to onItemDismissed.
     */
    override fun isSwipeable(position: Int): Boolean {
        return true
    }

    fun isRtlLayout(): Boolean {
        return true
    }

    fun isProgressAnimated(): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return true
    }

    companion object {
        fun newInstance(): Fragment {
            // No arguments are needed, so the bundle is empty.
            val args = Bundle()
            return SavedStopsFragment().withArguments(args)
        }

        val TAG = SavedStopsFragment::class.java.simpleName
    }

    override fun getScreenName(): String {
        return ""
    }
}
