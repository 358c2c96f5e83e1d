/*
 * The four update methods and each location fix all lead to loadStops. It starts a stops request
 * and, for a first page, a ticket shops request. onTaskFinished then hides the progress bar,
 * filters to favourites when asked, replaces or extends the shared stops list and posts the reply.
 * Clicks in the list go to the hosting activity when it implements StopListener.
 */
package unnamed

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.rest.response.infomobile.TicketShopsResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future
import org.greenrobot.eventbus.EventBus
import org.xms.g.maps.model.LatLng

/**
 * The "tracking" page under the home map: lists the stops near the user (or near the map area),
 * optionally only the favourite ones, and posts each loaded page as a sticky StopsResponse so the
 * map shows the same stops (and the ticket shops around the same point as a TicketShopsResponse).
 */
class BusListFragment : BaseFragment(), NearStopsAdapter.StopListener {

    /** True while the list follows the user's location rather than the map area. */
    var isFollowing: Boolean = true

    /**
     * The hosting activity, set on attach only when it implements StopListener; otherwise clicks
     * reach nobody.
     */
    private var listener: StopListener? = null
    /**
     * The same list object is given to every adapter, so changes here show after
     * notifyDataSetChanged.
     */
    private val stops = ArrayList<Stop>()
    private var adapter: NearStopsAdapter? = null
    private var stopsTask: Future<*>? = null
    private var shopsTask: Future<*>? = null
    /**
     * Remembered from the last load, so location fixes and resume keep the same favourites choice.
     */
    private var favouritesOnly = false

    interface StopListener {
        fun onStopSelected(stop: Stop?)
        fun onStopSelected(stop: Stop, stopTime: StopTime2?)
    }

    /**
     * The four update methods differ only in where the point comes from and whether only
     * favourites are kept.
     */
    fun updateLocation(location: Location, page: Int, radius: Int) {
        loadStops(location.latitude, location.longitude, page, radius, false)
    }

    fun updateFavoriteLocation(location: Location, page: Int, radius: Int) {
        loadStops(location.latitude, location.longitude, page, radius, true)
    }

    fun updateArea(center: LatLng, page: Int, radius: Int) {
        loadStops(center.latitude, center.longitude, page, radius, false)
    }

    fun updateFavoriteArea(center: LatLng, page: Int, radius: Int) {
        loadStops(center.latitude, center.longitude, page, radius, true)
    }

    /** The list follows the user: the host runs location updates while this page is resumed. */
    override fun shouldRequestLocation(): Boolean = true

    /** While following, each fix loads the stops near the user (first page, the request's own radius). */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        if (isFollowing) {
            loadStops(location.latitude, location.longitude, 1, null, favouritesOnly)
        }
    }

    /** Coming back with a known position and no stops yet (e.g. the home tab opened again), the list loads from it. */
    override fun onResume() {
        super.onResume()
        val location = lastLocation
        // Loads only when nothing is listed yet, so returning to the page keeps the stops already
        // shown.
        if (isFollowing && stops.isEmpty() && location != null) {
            loadStops(location.latitude, location.longitude, 1, null, favouritesOnly)
        }
    }

    /** A newer search cancels the one still running, so only the latest area is shown. */
    private fun loadStops(lat: Double, lon: Double, page: Int, radius: Int?, favourites: Boolean) {
        cancelFuture(stopsTask)
        favouritesOnly = favourites
        stopsTask = launchTask(StopsRequest(lat, lon, requireAppContext(), page, radius = radius))
        // Later pages add stops only, and the shops stay those of the first page. Example: page 2
        // starts just a StopsRequest.
        if (page <= 1) {
            // The ticket shops around the same point go to the map as a sticky TicketShopsResponse.
            cancelFuture(shopsTask)
            shopsTask = launchTask(TicketShopsRequest(requireAppContext(), lat, lon, radius, 1))
        }
    }

    /**
     * Only the stops request shows the progress bar; the shops request runs without it.
     */
    override fun onTaskStarted(taskTag: String) {
        if (taskTag == StopsRequest.TAG) {
            view?.findViewById<ContentLoadingProgressBar>(R.id.fragment_stops_list_progress)?.show()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        // Posted before the tag check, from whichever task carries it, so the map gets shops
        // whatever the stops request returns.
        if (response is TicketShopsResponse && response.isSuccess) EventBus.getDefault().postSticky(response)
        if (taskTag != StopsRequest.TAG) return
        view?.findViewById<ContentLoadingProgressBar>(R.id.fragment_stops_list_progress)?.hide()
        if (response !is StopsResponse || !response.isSuccess) {
            // An unauthorized reply logs the user out; any other failure shows a connection error
            // that offers no retry.
            if (response?.isUnauthorized == true) logout() else showConnectionError(false)
            return
        }
        // A successful reply without results leaves both the list and the map as they were.
        val results = response.results ?: return
        if (favouritesOnly) {
            // Only the stops kept as favourites in the local box remain, on the list and on the map.
            val favouriteIds = MyApplication.boxStore?.boxFor(Stop::class.java)?.all
                ?.filter { it.isFavourite }?.map { it.stopId }?.toSet() ?: emptySet()
            // Example: results A, B and C with only B as a favourite leave just B. With no box
            // store the id set is empty, and every stop is dropped.
            results.retainAll { it.stopId in favouriteIds }
        }
        if (page <= 1) {
            stops.clear()
            // A first page gets a new adapter: it fetches the next departures of its first stop once.
            showStops()
        }
        // Page 1 clears the list first, so it replaces the list; page 2 and later append to it.
        stops.addAll(results)
        adapter?.notifyDataSetChanged()
        // Posted after filtering, because retainAll changed the reply's own results, so the map
        // sees the same stops as the list.
        EventBus.getDefault().postSticky(response)
    }

    override fun onStopClicked(stop: Stop) {
        listener?.onStopSelected(stop)
    }

    override fun onStopTimeClicked(stop: Stop, stopTime: StopTime2) {
        listener?.onStopSelected(stop, stopTime)
    }

    override fun onShowMoreClicked(stop: Stop) {
        // Same as a stop click: the stop alone, without a departure.
        listener?.onStopSelected(stop)
    }

    private fun showStops() {
        adapter = NearStopsAdapter(stops, requireActivity(), this)
        view?.findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view)?.recyclerView?.adapter = adapter
    }

    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    /**
     * Both requests stop together, since a shops reply that arrives alone would still post to the
     * map.
     */
    override fun cancelPendingWork() {
        cancelFuture(stopsTask)
        cancelFuture(shopsTask)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? StopListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_stops_list, container, false)
        // Built on the existing stops list, so a recreated view shows the stops loaded before.
        adapter = NearStopsAdapter(stops, requireActivity(), this)
        rootView.findViewById<SmartRecyclerView>(R.id.fragment_stops_list_recycler_view).recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BusListFragment.adapter
        }
        // Hidden at start; only a started stops request shows it.
        rootView.findViewById<ContentLoadingProgressBar>(R.id.fragment_stops_list_progress).hide()
        return rootView
    }
}
