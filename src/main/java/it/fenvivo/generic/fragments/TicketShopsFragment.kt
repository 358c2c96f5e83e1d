/*
 * Shows the ticket shops near the user as a paged list and, unless TalkBack is on, as markers on a
 * child map fragment. loadPage picks a search centre (last location, the current device location,
 * or the area's centre) and launches TicketShopsRequest through BaseFragment. The finished
 * broadcast reaches handleShopsResponse, which fills the shops list that the adapter and the
 * markers share. The map may become ready before or after data arrives: onMapReady adds markers
 * for every shop already loaded, and each later page adds only its own. A search made without a
 * position runs again when the first location arrives.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.location.Location
import android.view.View
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.OnMapReadyCallback
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TicketShopsResponse
import it.fenvivo.generic.views.SmartRecyclerView
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.MarkerOptions
import unnamed.BitmapDescriptorHelper
import unnamed.BitmapLoader
import unnamed.BottomSheetFragment
import unnamed.CameraUpdates
import unnamed.GeoUtils
import unnamed.MapCallbackFactory
import unnamed.MapController
import unnamed.MapFragmentCallbacks
import unnamed.MapFragmentConfig
import unnamed.MapMarker
import unnamed.MapPresenter
import unnamed.PagedListFragment
import unnamed.Shop
import unnamed.ShopListAdapter
import unnamed.TicketShopsRequest
import unnamed.UiHelper
import java.util.concurrent.Future

/** The ticket shops (points of sale) around the user: one map marker per shop above the paged list (TicketShopsRequest). */
class TicketShopsFragment : PagedListFragment(), ShopListAdapter.OnShopSelectedListener, MapFragmentCallbacks,
    MapController.InfoWindowClickListener {

    companion object {
        fun newInstance(): Fragment = TicketShopsFragment()
    }

    /**
     * Backing list handed to ShopListAdapter and used again for markers in onMapReady; page 1
     * clears it and later pages append to it.
     */
    private val shops = ArrayList<Shop>()
    /**
     * Created on the first successful response only, so the list has no adapter until data
     * arrives.
     */
    private var adapter: ShopListAdapter? = null
    /**
     * Null until the child map fragment calls onMapReady, and stays null when TalkBack is on
     * because no map is added; marker code then returns early.
     */
    private var map: MapController? = null
    /**
     * Set in onAttach, where a host that does not implement the interface makes attach throw;
     * cleared in onDetach.
     */
    private var listener: OnTicketShopFragmentInteractionListener? = null
    /**
     * Future of the running shops request, cancelled before a new page is loaded and by
     * cancelPendingWork.
     */
    private var pendingRequest: Future<*>? = null
    /** The search ran without a device position (map area centre): the first fix reloads the list. */
    private var searchedWithoutLocation = false

    override fun getLayoutId(): Int = R.layout.fragment_ticket_shops

    override fun getEmptyViewId(): Int = R.layout.view_empty

    override fun getSmartRecyclerView(): SmartRecyclerView? = view?.findViewById(R.id.smartRecyclerView)

    override fun getRefreshLayout(): SwipeRefreshLayout? = view?.findViewById(R.id.swipe_refresh)

    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    override fun getAdapter(): RecyclerView.Adapter<*>? = adapter

    override fun isDataLoaded(): Boolean = false

    override fun isRefreshEnabled(): Boolean = true

    override fun isSwipeToDeleteEnabled(): Boolean = false

    override fun isSwipeable(position: Int): Boolean = false

    override fun shouldRequestLocation(): Boolean = true

    override fun getScreenName(): String = "ticket_shops"

    override fun cancelPendingWork() {
        cancelFuture(pendingRequest)
    }

    /**
     * A retry from an error snackbar loads the same page number it was given.
     */
    override fun onRetryTask(taskTag: String, page: Int) {
        loadPage(page)
    }

    /** Shops around the device position, or around the centre of the app's area while there is none. */
    override fun loadPage(page: Int) {
        cancelFuture(pendingRequest)
        // The fragment's last location comes first; otherwise GeoUtils is asked for the current
        // location, which may be null.
        val position = lastLocation?.let { GeoUtils.toLatLng(it) } ?: GeoUtils.getCurrentLocation(appContext!!)
        // Recomputed on every load, so a page loaded after a position became known clears the
        // flag.
        searchedWithoutLocation = position == null
        val centre = position ?: GeoUtils.parseSardiniaBounds().center
        // With isRetryable true, the offline snackbar from launchTask offers a retry, but
        // launchTask passes it page 1 whatever page was asked for here.
        pendingRequest = launchTask(TicketShopsRequest(appContext!!, centre.latitude, centre.longitude, page = page), true)
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Only a search made without a position is repeated; after that, each new location just
        // updates lastLocation.
        if (searchedWithoutLocation) {
            clearScrollListener()
            loadPage()
        }
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // Only the task tag compared here opens the wait dialog, and not while a load is already
        // running or the swipe-refresh spinner is already showing.
        if (taskTag == "QUh5Bg" && !isLoading && getRefreshLayout()?.isRefreshing != true)
            showLoading()
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        super.onTaskFinished(taskTag, response, page)
        // The base class sees every tag first; only this tag reaches the response handling.
        if (taskTag == "QUh5Bg")
            handleShopsResponse(taskTag, response, page)
    }

    /**
     * Success updates list and markers; a server error message shows in a dialog only while the
     * fragment is started; a null response or a failure without a message shows the retryable
     * connection error for this tag and page. The finally block hides the wait dialog on every
     * path, including the early returns.
     */
    private fun handleShopsResponse(taskTag: String, response: Response?, page: Int) {
        try {
            setLoading(false)
            if (response != null) {
                if (response.isSuccess) {
                    // A successful answer for this tag is read as a TicketShopsResponse.
                    val shopsResponse = response as TicketShopsResponse
                    // hasMore drives the list's loading footer through updateLoading below.
                    hasMore = shopsResponse.hasNext()
                    // Page 1 replaces the list (and the markers); later pages append.
                    if (page == 1) {
                        shops.clear()
                        map?.clear()
                    }
                    // Null results leave the list unchanged but still let the adapter be created.
                    shopsResponse.results?.let {
                        shops.addAll(it)
                        addShopMarkers(it)
                    }
                    // Built once over the shared shops list, so later pages only add items to that
                    // list.
                    if (adapter == null) {
                        adapter = ShopListAdapter(shops, attachedContext!!, this)
                        setupAdapter()
                    }
                    adapter?.updateLoading(hasMore)
                    return
                }
                if (response.hasErrorMessage()) {
                    if (isAddedAndStarted)
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    return
                }
            }
            showConnectionError(true, taskTag, page)
        } finally {
            hideLoading()
        }
    }

    /** One marker per shop with coordinates, tagged with its shop; the camera goes to the first page's shops. */
    private fun addShopMarkers(newShops: List<Shop>) {
        val map = map ?: return
        // One icon bitmap is built per call and shared by every marker added in that call.
        val icon = BitmapDescriptorHelper.fromBitmap(BitmapLoader.fromDrawable(R.drawable.mechant_icon, appContext!!))
        for (shop in newShops) {
            // Shops lacking either coordinate get no marker but stay in the list.
            val lat = shop.lat ?: continue
            val lon = shop.lon ?: continue
            // The tag lets onInfoWindowClick get the Shop back from a marker.
            map.addMarker(MarkerOptions().position(LatLng(lat, lon)).title(shop.name).snippet(shop.address).icon(icon))?.tag = shop
        }
        // Searches the whole shops list, not newShops, so after each page the camera recentres on
        // the first shop with both coordinates at zoom 14.
        shops.firstOrNull { it.lat != null && it.lon != null }?.let {
            map.moveCamera(CameraUpdates.newLatLngZoom(LatLng(it.lat!!, it.lon!!), 14f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With TalkBack on no map fragment is added, so map stays null and the list is the only
        // view.
        if (!UiHelper.isTalkBackEnabled(application!!)) {
            val mapFragment = BottomSheetFragment.newInstance(MapFragmentConfig())
            mapFragment.setCallbacks(this)
            childFragmentManager.beginTransaction().replace(R.id.container_map, mapFragment).commit()
        }
    }

    override fun onMapReady(map: MapController?) {
        // Markers for shops loaded before the map was ready are added here.
        this.map = map
        map?.setOnInfoWindowClickListener(this)
        addShopMarkers(shops)
    }

    override fun getMapReadyCallback(): OnMapReadyCallback = MapCallbackFactory.create(this)

    /** A tap on a marker's info window chooses its shop (MapPresenterListener of the host). */
    override fun onInfoWindowClick(marker: MapMarker) {
        // Markers without a Shop tag are ignored, and nothing happens when the activity is not a
        // MapPresenterListener.
        val shop = marker.tag as? Shop ?: return
        (activity as? MapPresenter.MapPresenterListener)?.onShopChosen(shop)
    }

    override fun onShopSelected(shop: Shop) {
        // List taps go to the listener set in onAttach, while info-window taps go to the activity
        // as MapPresenterListener.
        listener?.onShopSelected(shop)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.ticket_shops_title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnTicketShopFragmentInteractionListener
            ?: throw RuntimeException("$context must implement OnTicketShopFragmentInteractionListener")
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    interface OnTicketShopFragmentInteractionListener {
        fun onShopSelected(shop: Shop)
    }
}
