/*
 * Shows one transit trip as a list of stop times in a bottom sheet over a map that carries the
 * route shape, stop markers and a live bus marker. loadPage chooses the request. When stopId is
 * null it asks for the next trips of route and headsign, stores the first result's id in stopId
 * and then requests that trip's stop times. When stopId is already known it requests the stop
 * times directly. onTaskFinished sends each response, by its tag, to a handler. The stop-times
 * handler builds the adapter, the polyline, the markers and the camera bounds, starts a real-time
 * poll that reschedules itself through handler, and asks for route details. Sheet geometry is
 * measured once in a global-layout callback and shared with TripSheetCallback, and the marker and
 * polyline options are kept so a new map can be redrawn.
 */
package it.fenvivo.generic.fragments

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.ui.IconGenerator
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.model.infomobile.persistable.RoutePersist
import it.fenvivo.generic.model.infomobile.persistable.RoutePersistEntityInfo
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.NextTripsResponse
import it.fenvivo.generic.rest.response.infomobile.RealTimeUpdatesResponse
import it.fenvivo.generic.rest.response.infomobile.RouteResponse
import it.fenvivo.generic.rest.response.infomobile.StopTimesOfTripResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.utils.NoDragBottomSheetBehavior
import it.fenvivo.generic.views.BusOnMapView
import it.fenvivo.generic.views.LineVehicleView
import it.fenvivo.generic.views.SmartRecyclerView
import it.fenvivo.generic.views.TouchInterceptorLayout
import java.util.Calendar
import java.util.concurrent.Future
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds
import org.xms.g.maps.model.MarkerOptions
import org.xms.g.maps.model.PolylineOptions
import unnamed.*

class TripDetailFragment : PagedListFragment(), MapFragmentCallbacks, View.OnClickListener,
    StopTimeAdapter.OnStopClickListener,
    DatePickerDialog.OnDateSetListener {

    // The callback reads this fragment's sheet geometry, map, routeBounds and userTouched, which
    // is why those fields are internal rather than private.
    private val sheetCallback = TripSheetCallback(this)

    // Set to true once, at the end of the first global-layout pass. onMapReady checks it, so the
    // initial padding and camera are applied by whichever of the two runs last.
    @Volatile
    private var layoutReady = false
    // Pixel height taken from trip_detail_header_height. maxSheetY is frameHeight minus this
    // value.
    private var headerHeight = 0
    // Height of map_layout, measured in the first layout pass. It stays 0 until then, and every
    // map padding is computed as frameHeight minus a sheet position.
    internal var frameHeight = 0
    // Starts from trip_detail_peek_height and is lowered in the layout pass when 55% of
    // main_layout's height is smaller.
    private var peekHeight = 0

    // Sheet top when only the peek is visible (frameHeight - peekHeight). A sheet dragged above
    // this still yields only peekHeight of map padding.
    internal var minSheetY = 0f
    // Lowest y that trip_card may take (frameHeight - headerHeight). sheet_anchor is pinned at
    // this value.
    internal var maxSheetY = 0f

    // Set by any touch on rail_container and cleared by every sheet state change except hidden.
    // While true, hiding the sheet does not refit the camera to the route.
    internal var userTouched = false
    // Whether the camera is at zoom 14 or above. It selects the large or the small stop icon and
    // is flipped only in updateZoomState.
    private var zoomedIn = false

    // Null until the first layout pass. With TalkBack on it is a non-draggable behaviour kept
    // expanded.
    private var sheetBehavior: BottomSheetBehavior<View>? = null

    // Null until onMapReady. It stays null when TalkBack was on at view creation, because no map
    // fragment is added then, and every map call below is guarded by a null check.
    internal var map: MapController? = null
    // Bounds of all stops with coordinates from the last stop-times response. onMapReady and the
    // sheet callback use them to refit the camera.
    internal var routeBounds: LatLngBounds? = null

    // Set in onCreate, either from key_route or from the stop time's trip, and replaced later by
    // handleRouteResponse.
    private lateinit var route: Route
    // loadPage and onDateSet dereference this with !!, so it must be set on those paths.
    private var headsign: String? = null
    // Holds a trip identifier: the tripId of the simple stop time, the trip.id of the full stop
    // time, or the id of the first next-trips result. While it is null, loadPage first asks for
    // next trips.
    private var stopId: Int? = null

    private lateinit var smallStopMarkerBitmap: Bitmap
    // Holds a stop's stopId. handleStopTimesResponse compares it with each stop to pick the row to
    // focus, but only when stopCode is empty.
    private var stopName: String? = null
    // Takes precedence over stopName when looking for the stop to focus in the list.
    private var stopCode: String? = null

    // Passed to the next-trips request and to listener callbacks. When set, onResume shows it as
    // the title in dd/MM/yyyy.
    private var serviceDate: String? = null

    private var listener: TripDetailListener? = null

    private var adapter: StopTimeAdapter? = null

    // Mirrors whether favoriteId points to a stored RoutePersist. onPrepareOptionsMenu reads it to
    // pick the menu icon.
    @Volatile
    private var isFavorite = false
    // Last stop times received. updateStopMarkers does nothing while this is null or empty.
    private var stopTimes: ArrayList<StopTime2>? = null
    // Last successful next-trips response. Its date seeds the date picker, and onResume reuses it
    // to show the no-service message again.
    private var nextTrips: NextTripsResponse? = null
    // Each of these futures is canceled before a new request of the same kind is launched, so at
    // most one request of each kind is tracked.
    private var stopTimesFuture: Future<*>? = null
    private var tripsAtStopFuture: Future<*>? = null

    private var stopFuture: Future<*>? = null
    private var routeFuture: Future<*>? = null
    // Id returned by the store when the route was saved. Removing the favourite deletes this id.
    private var favoriteId: Long? = null
    // Null when MyApplication.boxStore is null. In that case the favourite toggle changes nothing.
    private var routeBox: StopBox<RoutePersist>? = null

    private var mapFragment: BottomSheetFragment? = null

    // Runs the real-time poll on the main thread. Pending runs are removed in onPause, in onStop
    // and before each fetch, so one refresh at most is pending.
    private val handler = Handler()
    private val refreshRunnable = Runnable { fetchStopInfo() }
    private var busMarker: MapMarker? = null
    // Kept so the bus marker can be added again after map.clear(), both in onMapReady and in the
    // favourite button handler.
    private var busMarkerOptions: MarkerOptions? = null
    // Kept for the same redraws as busMarkerOptions, because the map forgets its polyline on
    // clear().
    private var routePolylineOptions: PolylineOptions? = null
    // Every stop marker currently on the map. updateStopMarkers removes them from the map and
    // empties the list before redrawing.
    private val stopMarkers = ArrayList<MapMarker>()
    // stopId of the stop whose marker was clicked last. updateStopMarkers reopens that info window
    // after a redraw.
    private var selectedStopName: String? = null


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface TripDetailListener {
        /**
         * Called both from a stop marker's info-window click and from a click on a row of the stop
         * list.
         */
        fun onStopOpened(
            stop: Stop,
            route: Route,
            headsign: String?,
            serviceDate: String?
        )

        /**
         * Receives the date picked in onDateSet, formatted as yyyy-MM-dd.
         */
        fun onDateChosen(route: Route, headsign: String, date: String)
        /**
         * Called from the share menu item. Missing values arrive as defaults and the coordinates
         * may be null.
         */
        fun onShareTrip(
            routeId: Int,
            agencyName: String,
            routeLongName: String,
            routeShortName: String,
            stopId: Int,
            headsign: String,
            tripLat: Double?,
            tripLng: Double?
        )
    }

    // A map click clears the selection, so later marker redraws stop reopening that info window.
    private fun hideStopInfoWindow() {
        selectedStopName = null
    }

    // Remembers the clicked stop and returns false, leaving the click unconsumed so the marker's
    // default click handling still runs.
    private fun showStopInfoWindow(marker: MapMarker): Boolean {
        selectedStopName = (marker.tag as? Stop)?.stopId
        return false
    }



    // Markers without a Stop tag are ignored. Only stop markers get a tag in this class.
    private fun openStopInfo(marker: MapMarker) {
        val stop = marker.tag as? Stop ?: return
        listener?.onStopOpened(stop, route, headsign, serviceDate)
    }

    /**
     * @return true if the listener is supposed to handle (consume) the touch event.
     */
    private fun handleSheetTouch(anchor: View, touched: View, event: MotionEvent?): Boolean {
        // A touch on a hidden sheet's card brings the sheet back to peek height. Otherwise the
        // event is handed to top_bar, the view that carries the sheet behaviour, so dragging the
        // card drags the sheet. The card always consumes the touch.
        if (sheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            val topBar = anchor.findViewById(R.id.top_bar) as LinearLayout?
            topBar?.onTouchEvent(event)
        }

        return true
    }

    // Any touch in rail_container marks userTouched and hides a collapsed sheet. Because
    // userTouched is set, the sheet callback then leaves the camera where the user put it.
    private fun handleInterceptedTouch(interceptor: View, event: MotionEvent): Boolean {
        userTouched = true
        if (sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }

        return true

    }




    // Runs when the camera goes idle. With zoom 14.2 and zoomedIn false the flag flips to true and
    // the markers are redrawn with the large icon. With zoom 13.8 and zoomedIn false nothing
    // happens. The lock is on MapController's class object, the same one used for marker creation
    // in handleStopTimesResponse.
    private fun updateZoomState() {
        synchronized(MapController::class.java) {
            val zoom = map?.cameraPosition?.zoom ?: 0f
            // stop markers switch to the large icon from zoom level 14 on
            if (zoom >= 14f && !zoomedIn || zoom < 14f && zoomedIn) {
                zoomedIn = !zoomedIn
                updateStopMarkers()
            }
        }
        map?.cameraPosition?.zoom
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return true
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById<SmartRecyclerView>(R.id.smart_recycler_view)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    override fun getEmptyViewId(): Int {
        return R.layout.view_empty_trip_detail
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_trip_detail
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun isSwipeable(pos: Int): Boolean {
        return false
    }

    override fun getScreenName(): String {
        return "dettaglio trip"
    }

    override fun getMapReadyCallback(): OnMapReadyCallback {
        return MapCallbackFactory.create(this)
    }

    override fun shouldAddDivider(): Boolean {
        return false
    }

    // Returning false leaves the base class unaware of any loaded data.
    override fun isDataLoaded(): Boolean {
        return false
    }

    // The host activity must implement TripDetailListener or attaching throws. listener therefore
    // stays non-null until onDetach clears it.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TripDetailListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        peekHeight = resources.getDimensionPixelSize(R.dimen.trip_detail_peek_height)
        // The three accepted key groups are the ones written by newFromHeadsign, newFromStopTime
        // and newFromSimpleStopTime. Any other bundle throws here.
        if (!hasArguments("key_route", "key_headsign") && !hasArguments("key_stoptime") && !hasArguments("key_route", "key_simple_stoptime", "key_stop")) {
            throw RuntimeException("Parametri mancanti!!")
        }
        // With key_route present, headsign comes either directly from the arguments or from the
        // simple stop time. In the second case stopId becomes that stop time's tripId, so loadPage
        // goes straight to the stop times.
        if (arguments != null && requireArguments().containsKey("key_route")) {
            val routeString = requireArguments().getString("key_route")
            route = GsonWrapper.getOrCreateGson().fromJson(routeString, Route::class.java)
            if (hasArguments("key_headsign")) {
                headsign = requireArguments().getString("key_headsign")
            } else {
                val simpleStopTime = fromJson(
                    requireArguments().getString("key_simple_stoptime")!!, StopTime3::class.java)
                val stop = fromJson(requireArguments().getString("key_stop")!!, Stop::class.java)
                headsign = simpleStopTime.headsign
                stopName = stop.stopId
                stopCode = stop.code
                stopId = simpleStopTime.tripId
            }
        } else if (arguments != null && requireArguments().containsKey("key_stoptime")) {
            val stopTime = fromJson(requireArguments().getString("key_stoptime")!!, StopTime2::class.java)
            stopId = stopTime.trip!!.id
            headsign = stopTime.trip!!.headsign
            route = stopTime.trip!!.route!!
            stopName = stopTime.stop?.stopId
            stopCode = stopTime.stop?.code
        }

        // All three factories write this key only when the date is not empty.
        if (requireArguments().containsKey("key_service_date")) {
            serviceDate = requireArguments().getString("key_service_date")
        }


        headerHeight = resources.getDimensionPixelSize(R.dimen.trip_detail_header_height)

        val boxStore = MyApplication.boxStore
        // When MyApplication.boxStore is null, routeBox stays null, favoriteId stays null and
        // isFavorite starts false.
        routeBox = boxStore?.boxFor(RoutePersist::class.java)
        // A route saved before shows as favourite, and the menu item removes that entry.
        favoriteId = routeBox?.query()?.equal(RoutePersistEntityInfo.routeIdProperty, route.routeId ?: "")?.build()?.findFirst()?.id
        isFavorite = favoriteId != null



        // Renders one bitmap for the small stop markers, a blank view of trip_stop_marker_size on
        // the bg_marker_trip_stop background. It is drawn once here and reused for every small
        // marker.
        val iconGenerator = IconGenerator(appContext)
        iconGenerator.setBackground(DrawableLoader.getDrawable(appContext!!, R.drawable.bg_marker_trip_stop))
        val iconSize = resources.getDimensionPixelSize(R.dimen.trip_stop_marker_size)
        val mockupIcon = View(appContext)
        mockupIcon.layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
        iconGenerator.setContentView(mockupIcon)
        smallStopMarkerBitmap = iconGenerator.makeIcon()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every step below is skipped if the base class returns no view.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        if (rootView != null) {
            ViewUtils.setElevation(
                rootView.findViewById<LinearLayout>(R.id.top_bar),
                0f
            )
            ViewUtils.setImportantForAccessibility(rootView.findViewById<FloatingActionButton>(R.id.follow_button), 2)
        }


        rootView?.findViewById<LineVehicleView>(R.id.bus_view)?.setBusIcon(Route.getIconRes(route.type))

        // The map fragment is only created when no map exists yet and TalkBack is off. This
        // fragment receives the map through onMapReady.
        if (map == null && !UiHelper.isTalkBackEnabled(appContext!!)) {
            mapFragment = BottomSheetFragment.newInstance(MapFragmentConfig())
            mapFragment!!.setCallbacks(this)
            childFragmentManager.beginTransaction().replace(R.id.map_frame, mapFragment!!).commit()
        }


        if (rootView != null) {
            rootView.viewTreeObserver
                ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        // Removing the listener first makes the sizing below run only on the first
                        // layout pass.
                        rootView.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                        // Measured height of main_layout, or 0 when that view is missing. It
                        // bounds peekHeight and the starting card position.
                        val hh = rootView.findViewById<ConstraintLayout>(R.id.main_layout)?.measuredHeight ?: 0

                        // With TalkBack on, the sheet cannot be dragged and stays expanded, and
                        // peekHeight is not adjusted.
                        if (UiHelper.isTalkBackEnabled(appContext!!)) {

                            sheetBehavior =
                                NoDragBottomSheetBehavior<View>()
                            sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                            val e: CoordinatorLayout.LayoutParams? =
                                view?.findViewById<LinearLayout>(R.id.top_bar)?.layoutParams as? CoordinatorLayout.LayoutParams
                            e?.behavior = sheetBehavior

                        } else {

                            // the sheet may take at most 55% of the layout height
                            val maxParentY = (hh * 0.55).toInt()

                            // With hh = 400, maxParentY = 220, so a peek height of 300 is cut to
                            // 220. With hh = 1000 the limit is 550 and 300 stays.
                            if (maxParentY < peekHeight) {
                                peekHeight = maxParentY
                            }


                            val layout = view?.findViewById<LinearLayout>(R.id.top_bar)
                            if (layout != null) {
                                // The sheet is hideable and does not skip the collapsed state, so
                                // it can rest at peekHeight or be hidden. sheetCallback keeps the
                                // card and the map padding in step with it.
                                sheetBehavior = BottomSheetBehavior.from<View>(layout)
                                sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                                sheetBehavior!!.isHideable = true
                                sheetBehavior!!.skipCollapsed = false
                                sheetBehavior!!.peekHeight = peekHeight
                                sheetBehavior!!.setBottomSheetCallback(sheetCallback)
                            }


                        }

                        // With frameHeight 1000, peekHeight 300 and headerHeight 100, minSheetY is
                        // 700 and maxSheetY is 900.
                        frameHeight = rootView.findViewById<FrameLayout>(R.id.map_layout).height

                        minSheetY = (frameHeight - peekHeight).toFloat()
                        maxSheetY = (frameHeight - headerHeight).toFloat()

                        // The card starts peekHeight above the bottom of main_layout but never
                        // below maxSheetY. With hh 1000 and peek 300 it starts at 700, and with
                        // peek 50 it is clamped from 950 to 900.
                        var startY = (hh - peekHeight).toFloat()
                        Logger.d("HomeFragment", "BottomSheetPosition: $startY")
                        if (startY >= maxSheetY) startY = maxSheetY

                        view?.findViewById<ConstraintLayout>(R.id.trip_card)?.y = startY

                        view?.findViewById<View>(R.id.sheet_anchor)?.y = maxSheetY


                        // If the map arrived before this pass, onMapReady skipped padding and
                        // camera because layoutReady was false, so they are applied here. Any
                        // Throwable from moveCamera is ignored.
                        synchronized(java.lang.Boolean.valueOf(layoutReady)) {
                            if (map != null) {
                                updateMapPadding()
                                try {
                                    map?.moveCamera(
                                        CameraUpdates.newLatLngBounds(GeoUtils.parseSardiniaBounds(), 20)
                                    )
                                } catch (e: Throwable) {
                                }

                            }
                            layoutReady = true
                        }

                    }
                })
        }


        if (rootView != null) {
            // The follow, zoom-to-bus and favourite buttons all go through onClick, which switches
            // on the view id.
            val fab = rootView.findViewById<FloatingActionButton>(R.id.follow_button)
            fab?.setOnClickListener(this)
        }


        if (rootView != null) {
            val btn = rootView.findViewById<AppCompatImageButton>(R.id.zoom_to_bus_button)
            btn?.setOnClickListener(this)
        }

        if (rootView != null) {
            val btn = rootView.findViewById<FloatingActionButton>(R.id.favorite_button)
            btn?.setOnClickListener(this)
        }



        if (rootView != null) {
            // Touches on trip_card drive the sheet through handleSheetTouch.
            rootView.findViewById<ConstraintLayout>(R.id.trip_card)
                ?.setOnTouchListener { touched, event ->
                    handleSheetTouch(rootView, touched, event)
                }
        }

        if (rootView != null) {
            // Touches in the rail container go through handleInterceptedTouch, which can hide the
            // sheet.
            rootView.findViewById<TouchInterceptorLayout>(R.id.rail_container)
                ?.let {
                    it.setOnInterceptedTouchEvent { interceptor: View,
                                                   event: MotionEvent ->

                        handleInterceptedTouch(interceptor, event)
                    }
                }
        }



        return rootView
    }

    override fun onTaskStarted(taskTag: String) {
        // Only the "GW0960" tag shows the loading indicator. The other tags start without visible
        // change.
        when (taskTag) {
            RouteRequest.tag -> {
            }
            "GW0960" -> {
                showLoading()
            }
            "AgM" -> {
            }
            "a1Iw7X" -> {
            }
        }
    }

    // The base handling runs first. Each tag is then routed to one handler: route details, next
    // trips, stop times or real-time update.
    override fun onTaskFinished(
        taskTag: String,
        response: Response?,
        id: Int
    ) {
        super.onTaskFinished(taskTag, response, id)
        when (taskTag) {
            RouteRequest.tag -> {
                handleRouteResponse(response)
            }
            "GW0960" -> {
                handleNextTripsResponse(taskTag, response)
            }
            "AgM" -> {
                handleStopTimesResponse(taskTag, response)
            }
            "a1Iw7X" -> {
                handleRealtimeUpdate(response)
            }
        }
    }

    override fun cancelPendingWork() {
        cancelStopTimesTask()
        cancelTripsTask()
        cancelStopInfoTask()
    }

    // Only the tags handled by handleNextTripsResponse and handleStopTimesResponse are retried.
    // Both retry through loadPage, which picks the request again from stopId.
    override fun onRetryTask(taskTag: String, id: Int) {
        if (taskTag == "GW0960" || taskTag == "AgM") {
            loadPage()
        }
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<View>(R.id.coordinator) as CoordinatorLayout
    }

    // The page number is ignored, and every call starts over from stopId.
    override fun loadPage(page: Int) {
        if (stopId != null) { // the trip is known: load its stop times
            fetchNearbyTrips(stopId.toString(), lastLocation?.let { GeoUtils.toLatLng(it) })
        } else { // look up the next trips of the route first
            // headsign must be set here or !! throws. A null routeId is replaced by a default.
            fetchStopTimes(route.routeId ?: "", headsign!!, lastLocation)
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
    }

    // Chooses the on or off icon from isStopFavorite, which returns false, so the off icon is set.
    private fun updateFavoriteIcon() {
        if (isStopFavorite()) {
            requireView().findViewById<FloatingActionButton>(R.id.favorite_button)
                .setImageDrawable(
                    DrawableLoader.getDrawable(appContext!!, R.drawable.ic_fab_favorite_on)
                )
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.favorite_button)
                .setImageDrawable(
                    DrawableLoader.getDrawable(appContext!!, R.drawable.ic_fab_favorite_off)
                )
        }
    }

    private fun isStopFavorite(): Boolean {
        return false
    }




    // Rebuilds every stop marker with the icon that matches the zoom. When zoomedIn, the large
    // icon is anchored near its bottom (0.93). Otherwise the small bitmap is centred (0.5). With
    // no stop times the current markers stay. Markers are removed even when the fragment is not
    // started, but are only redrawn when it is.
    private fun updateStopMarkers() {
        stopTimes.takeIf {
            !it.isNullOrEmpty()
        }?.let { stoptimes ->

            // clear out all previous markers:
            val iterator = stopMarkers.iterator()
            while (iterator.hasNext()) {
                iterator.next().remove()
                iterator.remove()
            }


            if (isAddedAndStarted()) {

                val largeStopIcon = BitmapDescriptorHelper.fromResource(R.drawable.ic_marker_stop_large)

                for (stopTime in stoptimes) {
                    val stop = stopTime.stop

                    // A stop missing either coordinate gets no marker.
                    if (stop?.lat == null || stop.lon == null)
                        continue

                    val position = LatLng(stop.lat!!, stop.lon!!)
                    map?.let {

                        val icon =
                            if (zoomedIn) largeStopIcon else BitmapDescriptorHelper.fromBitmap(
                                smallStopMarkerBitmap
                            )
                        val anchorY = if (zoomedIn) 0.93f else 0.5f

                        val marker = it.addMarker(
                            MarkerOptions()
                                .title(stop.name)
                                .position(position)
                                .icon(icon)
                                .title(stopTime.stop?.name)
                                .anchor(0.5f, anchorY)
                        )

                        marker.tag = stop
                        stopMarkers.add(marker)
                        // Reopens the info window of the stop the user had selected, matching it
                        // by stopId.
                        if (!stop.stopId.isNullOrEmpty() && selectedStopName == stop.stopId) {
                            marker.showInfoWindow()
                        }
                    }

                }
            }

        }

    }

    // Cancels any earlier request of this kind, then launches NextTripsRequest with route id,
    // headsign, location and serviceDate.
    private fun fetchStopTimes(routeLongname: String, routeHeadsign: String, location: Location?) {
        cancelStopTimesTask()
        stopTimesFuture = launchTask(
            NextTripsRequest(
                appContext!!, routeLongname, routeHeadsign, location,
                serviceDate
            ), true
        )
    }

    private fun cancelStopTimesTask() {
        cancelFuture(stopTimesFuture)
    }

    // Removes any pending refresh before launching, so only one poll cycle exists.
    // handleRealtimeUpdate schedules the next one. The request uses the trip id held in stopId.
    private fun fetchStopInfo() {
        cancelStopInfoTask()
        handler.removeCallbacks(refreshRunnable)
        stopFuture = launchTask(
            RealTimeUpdatesRequest(stopId.toString(), appContext!!), false
        ) { _, _ -> }
    }

    // Route details are only requested when route.id is set. handleRouteResponse then replaces
    // route and the message banner.
    private fun fetchRouteDetails() {
        cancelRouteTask()
        val routeId = route.id
        if (routeId != null) {
            routeFuture = launchTask(
                RouteRequest(appContext!!, routeId.toLong().toString()), false
            )
        }
    }

    private fun cancelRouteTask() {
        cancelFuture(routeFuture)
    }

    // Launches StopTimesOfTripRequest for the given trip id and optional location, after canceling
    // the previous one.
    private fun fetchNearbyTrips(stopId: String, location: LatLng?) {
        cancelTripsTask()
        tripsAtStopFuture = launchTask(
            StopTimesOfTripRequest(appContext!!, stopId, location), true)
    }

    private fun cancelTripsTask() {
        cancelFuture(tripsAtStopFuture)
    }

    private fun cancelStopInfoTask() {
        cancelFuture(stopFuture)
    }

    // The bottom padding equals the part of the map area that the sheet covers, capped at
    // peekHeight. With frameHeight 1000 and minSheetY 700, a card at y 650 gives padding 300 and a
    // card at y 800 gives 200.
    private fun updateMapPadding() {

        val sheetY = view?.findViewById<ConstraintLayout>(R.id.trip_card)?.y ?: 0f

        if (sheetY < minSheetY) {
            map?.setPadding(0, 0, 0, frameHeight - minSheetY.toInt())
        } else {
            map?.setPadding(0, 0, 0, frameHeight - sheetY.toInt())
        }
    }

    // Runs for the first map and for any later one. wasReady separates the cases: a replaced map
    // is redrawn from the stored state, while a first map gets the initial padding and camera only
    // once the layout pass is done.
    override fun onMapReady(newMap: MapController?) {
        val wasReady = map != null
        map = newMap

        newMap?.uiSettings?.setZoomControlsEnabled(false)
        map?.uiSettings?.setCompassEnabled(true)
        map?.uiSettings?.setMyLocationButtonEnabled(false)
        map?.uiSettings?.setMapToolbarEnabled(false)
        map?.uiSettings?.setIndoorLevelPickerEnabled(false)
        map?.setBuildingsEnabled(false)
        map?.setCallbacks(this)

        // The zoom state starts from the current camera, so the first idle event only flips it
        // when zoom actually crosses 14.
        zoomedIn = (map?.cameraPosition?.zoom ?: 0f) >= 14f
        map?.setOnCameraIdleListener { updateZoomState() }
        map?.setOnMarkerClickListener { marker -> showStopInfoWindow(marker) }
        map?.setOnMapClickListener { hideStopInfoWindow() }
        map?.setInfoWindowAdapter(MarkerInfoWindowAdapter(appContext!!))
        map?.setOnInfoWindowClickListener { marker -> openStopInfo(marker) }

        if (hasLocationPermission()) {
            map?.setMyLocationEnabled(true)
            map?.uiSettings?.setMyLocationButtonEnabled(false)
        }

        // The new map is redrawn from busMarkerOptions, the stop times, routePolylineOptions and
        // routeBounds. The camera animates over 400 ms with 80 px padding. updateStopMarkers
        // removes the old marker objects before adding new ones.
        if (wasReady) {
            // map was already there:
            map?.clear()

            busMarkerOptions?.let {
                busMarker = map?.addMarker(it)
            }

            updateStopMarkers()

            routePolylineOptions?.let { map?.addPolyline(it) }

            routeBounds?.let { bounds ->
                try {
                    map?.animateCamera(CameraUpdates.newLatLngBounds(bounds, 80), 400, null)
                } catch (e: Throwable) {
                }
            }

        } else {
            // the layout callback may not have run yet
            synchronized(java.lang.Boolean.valueOf(layoutReady)) {
                if (layoutReady) {
                    updateMapPadding()
                    try {
                        map?.moveCamera(
                            CameraUpdates.newLatLngBounds(GeoUtils.parseSardiniaBounds(),
                                20)
                        )
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_favorite -> {
                UiHelper.showToast(
                    attachedContext!!,
                    "Handle external storage permissions?"
                )

                // A stored route is removed by favoriteId. Otherwise the route is stored and the
                // id returned by put is kept for its later removal. invalidateOptionsMenu makes
                // onPrepareOptionsMenu redraw the icon. Without a box nothing changes, but the
                // item is still consumed.
                val box = routeBox
                if (box != null) {
                    synchronized(java.lang.Boolean.valueOf(isFavorite)) {
                        if (isFavorite) {
                            box.remove(favoriteId!!)
                            isFavorite = false
                        } else {
                            isFavorite = true
                            favoriteId = box.put(RoutePersist(route))
                        }
                    }

                    lifecycleActivity?.invalidateOptionsMenu()
                }
                return true
            }
            R.id.menu_share -> {
                // The location may be null. This branch does not return, so the call falls through
                // to super.
                val currentLocation = lastLocation
                listener?.onShareTrip(
                    route.agency?.id ?: 0,
                    route.agency?.name ?: "",
                    route.longName ?: "",
                    route.shortName ?: "",
                    stopId ?: 0,
                    headsign ?: "",
                    currentLocation?.latitude,
                    currentLocation?.longitude
                )

            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_trip_detail, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The icon tracks isFavorite, which the favourite toggle changes just before invalidating
        // the menu.
        val item = menu.findItem(R.id.menu_favorite)

        if (isFavorite) {
            item?.icon =
                DrawableLoader.getDrawable(appContext!!, R.drawable.ic_menu_favorite_on)
        } else {
            item?.icon =
                DrawableLoader.getDrawable(appContext!!, R.drawable.ic_menu_favorite_off)
        }
    }

    override fun onDestroy() {
        // The map fragment's lifecycle calls are forwarded from here as well.
        mapFragment?.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapFragment?.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    override fun onStop() {
        // onPause and onStop both remove the pending refresh, so polling stops when the fragment
        // leaves the foreground.
        handler.removeCallbacks(refreshRunnable)
        super.onStop()

    }

    override fun onPause() {
        handler.removeCallbacks(refreshRunnable)
        super.onPause()
    }


    // Fills the header on every start, so a route replaced by handleRouteResponse is shown after
    // the next start.
    override fun onStart() {
        super.onStart()
        requireView().findViewById<AppCompatTextView>(R.id.trip_headline_textview).text = headsign
        requireView().findViewById<LineVehicleView>(R.id.bus_view).setLineText(route.shortName, route.longName)
        val lineColor = ColorResolver.parseColor(attachedContext!!, route.color)
        requireView().findViewById<LineVehicleView>(R.id.bus_view).setTintColor(lineColor, ColorMode.LIGHTEN)
    }


    override fun onResume() {
        super.onResume()
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.title_trip_detail)


        // set title
        if (!serviceDate.isNullOrEmpty()) {
            // A serviceDate in yyyy-MM-dd is shown as the title in dd/MM/yyyy form. Otherwise the
            // default trip title is used.
            UiHelper.setActivityTitleText(lifecycleActivity, DateUtils.convertDateFormat(serviceDate!!, "yyyy-MM-dd", "dd/MM/yyyy"))
        } else {
            setTitleRes(R.string.title_trip_detail)
        }



        // If the stored next-trips response had no trips, the no-service or no-data message is
        // shown again. If it had trips, nothing more is done.
        if (nextTrips?.isSuccess == true) {
            if (nextTrips!!.results != null && !nextTrips!!.results!!.isEmpty()) {
                return
            }
            handleNextTrips(nextTrips!!)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.marquee).isSelected = true // needed for marquee to work

        // The message banner shows only when the route has a message text. handleRouteResponse
        // repeats this after route details arrive.
        if (!route.routeMessage.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.trip_message_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.marquee).text = route.routeMessage
        } else {
            requireView().findViewById<LinearLayout>(R.id.trip_message_layout).visibility = View.GONE
        }

        actionBar?.setDisplayOptions(0, 16)
        actionBar?.setDisplayOptions(8)
        setTitleRes(R.string.title_trip)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)


        // bt_next_date is routed to onClick like the floating buttons.
        getView()?.findViewById<Button>(R.id.bt_next_date)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_next_date -> {
                logEvent("seleziona_altra_data")
                val c = Calendar.getInstance()
                val currentDay = c[Calendar.DATE]
                val currentMonth = c[Calendar.MONTH]
                val currentYear = c[Calendar.YEAR]


                val calendarMax = Calendar.getInstance()
                // The picker opens on nextTrips.date, so nextTrips must be loaded. The button only
                // becomes visible in showErrorMessage, which runs after a next-trips response was
                // stored.
                calendarMax.time = nextTrips!!.date
                calendarMax[Calendar.HOUR_OF_DAY] = 0
                calendarMax[Calendar.MINUTE] = 1
                calendarMax[Calendar.SECOND] = 0

                val datePickerDialog = DatePickerDialog(
                    attachedContext!!, this, calendarMax[Calendar.YEAR],
                    calendarMax[Calendar.MONTH], calendarMax[Calendar.DATE]
                )

                val datePicker = datePickerDialog.datePicker

                // The earliest selectable day is today at 00:00:00, so past days cannot be picked.
                val minDate = Calendar.getInstance()
                minDate[Calendar.DAY_OF_MONTH] = currentDay
                minDate[Calendar.MONTH] = currentMonth
                minDate[Calendar.YEAR] = currentYear
                minDate[Calendar.HOUR_OF_DAY] = 0
                minDate[Calendar.MINUTE] = 0
                minDate[Calendar.SECOND] = 0
                datePicker.minDate = minDate.timeInMillis

                // The dialog is only shown while the fragment is added and started.
                if (isAddedAndStarted()) {
                    datePickerDialog.show()
                }

            }
            R.id.follow_button -> {
                // Centres the map on the last location. Without one, location updates are
                // requested unless a request is already waiting.
                val location = lastLocation
                if (location != null) {
                    map?.animateCamera(CameraUpdates.newLatLng(GeoUtils.toLatLng(location)))
                } else if (!isWaitingForLocation()) {
                    requestLocationUpdates()
                }
            }
            R.id.zoom_to_bus_button -> {
                // The button has no effect until the first real-time position has created the bus
                // marker.
                val marker = busMarker
                if (marker != null) {
                    map?.animateCamera(CameraUpdates.newLatLngZoom(marker.position, 16f))
                }
            }
            // The icon is refreshed. When zoomed in, the map is cleared and the bus marker,
            // polyline and stop markers are drawn again from the kept state.
            R.id.favorite_button -> {
                isStopFavorite()
                updateFavoriteIcon()
                if (zoomedIn) {
                    map?.clear()
                    busMarkerOptions?.let {
                        busMarker = map?.addMarker(it)
                    }
                    routePolylineOptions?.let { map?.addPolyline(it) }
                    updateStopMarkers()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onLocationPermissionGranted() {
        // Turns on the blue location dot once permission exists, while keeping the map's own
        // location button off.
        if (hasLocationPermission()) {
            map?.setMyLocationEnabled(true)
            map?.uiSettings?.setMyLocationButtonEnabled(false)
        }
    }


    // Runs 3 s after a next-trips result when no location with accuracy under 50 m was available.
    // It uses whatever lastLocation is at that moment, even null.
    private fun retryTripsLookup() {
        val stopId = this.stopId
        val lng = lastLocation?.let { GeoUtils.toLatLng(it) }
        fetchNearbyTrips(stopId.toString(), lng)
    }

    // Builds the trip view from a stop-times response: list, polyline, markers and bounds, then
    // the poll and route details. An unauthorized response logs out. An error message shows a
    // dialog. Anything else, including null, shows a connection error with retry. hideLoading runs
    // on every path, including exceptions.
    private fun handleStopTimesResponse(taskTag: String, response: Response?) {
        try {

            if (response != null) {
                if (response.isSuccess) {
                    val stopTimesResponse = response as StopTimesOfTripResponse
                    stopTimes = stopTimesResponse.stopTimes

                    val polyLine = stopTimesResponse.shape
                    if (!polyLine.isNullOrEmpty()) {
                        val points = GeoUtils.decodePolyline(polyLine)
                        // A color "FF8800" becomes "#FF8800", one already starting with # is kept,
                        // and a missing color uses route_default. An unparseable string makes
                        // Color.parseColor throw, which leaves this method once finally has run.
                        var routeColor = route.color
                        if (!routeColor.isNullOrEmpty() && !routeColor.startsWith("#")) {
                            routeColor = "#$routeColor"
                        }
                        val color = if (!routeColor.isNullOrEmpty())
                            Color.parseColor(routeColor)
                        else
                            ColorLoader.getColor(appContext!!, R.color.route_default)

                        routePolylineOptions = PolylineOptions()
                            .addAll(points)
                            .color(color)
                            .width(20f)
                            .jointType(PolylinePattern.create())
                            .startCap(RoundCap())
                            .endCap(RoundCap())

                        map?.addPolyline(routePolylineOptions!!)
                    }

                    // A nearestIndex of -1 means there is no nearest stop.
                    val nearestIdx = if (stopTimesResponse.nearestIndex != -1) stopTimesResponse.nearestIndex else null
                    var focusedIndex: Int? = null

                    val cCode = stopCode
                    // When stopCode is set, the first stop with that code is focused. Otherwise it
                    // is the first stop whose stopId equals stopName. With codes A, B, C and
                    // stopCode B, focusedIndex is 1.
                    if (!cCode.isNullOrEmpty() || !stopName.isNullOrEmpty()) {
                        for (index in 0 until stopTimes!!.size) {
                            val stopTime = stopTimes!![index]
                            if (!cCode.isNullOrEmpty()) {
                                if (stopTime.stop?.code == stopCode) {
                                    focusedIndex = index
                                    break
                                }
                            } else {
                                if (stopTime.stop?.stopId == stopName) {
                                    focusedIndex = index
                                    break
                                }
                            }
                        }
                    }

                    // The adapter gets the nearest and focused indices for highlighting, and this
                    // fragment as the stop-click listener.
                    adapter = StopTimeAdapter(attachedContext!!, stopTimes,
                        nearestIdx, focusedIndex, stopTimesResponse.nearestStopTime, this)

                    setupAdapter()


                    // scroll to the searched stop, otherwise to the nearest one:
                    if (focusedIndex != null) {
                        getSmartRecyclerView()?.recyclerView?.scrollToPosition(focusedIndex)
                    } else if (nearestIdx != null) {
                        getSmartRecyclerView()?.recyclerView?.scrollToPosition(nearestIdx)
                    }

                    // Bounds cover only stops that have coordinates. They are built only if at
                    // least one stop was included.
                    val boundsBuilder = LatLngBounds.builder()
                    var hasBounds = false

                    // Process the list of stopTimes
                    stopTimes?.let {
                        for (stopTime in it) {
                            val stop = stopTime.stop
                            if (stop?.lat == null || stop.lon == null)
                                continue

                            val location = LatLng(stop.lat!!, stop.lon!!)
                            boundsBuilder.include(location)
                            hasBounds = true

                            // add a stop marker:
                            synchronized(MapController::class.java) {
                                // These markers use the small bitmap anchored at the bottom
                                // whatever the zoom, until updateStopMarkers redraws them with the
                                // zoom-dependent icon.
                                map?.let { controller ->
                                    val markerOptions = MarkerOptions()
                                        .title(stop.name)
                                        .position(location)
                                        .icon(BitmapDescriptorHelper.fromBitmap(smallStopMarkerBitmap))
                                        .title(stopTime.stop?.name)
                                        .anchor(0.5f, 1f)
                                    val stopMarker = controller.addMarker(markerOptions)

                                    stopMarker.tag = stop

                                    stopMarkers.add(stopMarker)
                                }
                            }

                        }
                    }

                    if (hasBounds) {
                        // the new bounds on the current displayed line trip:
                        val bounds = boundsBuilder.build()
                        routeBounds = bounds

                        // we can now zoom to trip bounds!
                        try {
                            // Padding is 80 px. If moveCamera throws, the error is ignored and
                            // routeBounds is still kept for later refits.
                            map?.moveCamera(CameraUpdates.newLatLngBounds(bounds, 80))
                        } catch (e: Throwable) {
                        }
                    }



                    // because we have the stopTimes, we can now be sure to schedule a real time updates task!
                    if (stopId != null) {
                        // Starts the real-time poll right away. Later runs come from
                        // handleRealtimeUpdate.
                        handler.post(refreshRunnable)
                    }

                    fetchRouteDetails()
                    return
                }
                if (response.isUnauthorized) {
                    logout()
                    return
                }
                if (response.hasErrorMessage) {
                    if (isAddedAndStarted()) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                    return
                }
            }

            showConnectionError(true, taskTag)

        } finally {
            hideLoading()
        }

    }

    // With results, it takes the first trip's id, starts polling and goes on to that trip's stop
    // times, leaving the loading indicator up. With no results, it sets an empty adapter and shows
    // the no-service message. The error handling matches the stop-times handler.
    private fun handleNextTripsResponse(taskTag: String, response: Response?) {
        var hideLoading = true
        try {

            if (response != null) {
                if (response.isSuccess) {
                    val nextTrips = response as NextTripsResponse
                    this.nextTrips = nextTrips

                    val results = nextTrips.results
                    if (!results.isNullOrEmpty()) {
                        hideLoading = false
                        stopId = results[0].id
                        handler.post(refreshRunnable)
                        // With accuracy 20 m the trip's stop times are fetched now. With 120 m, or
                        // no location, the fetch is retried after 3000 ms.
                        if (lastLocation != null && lastLocation!!.accuracy < 50f) {
                            fetchNearbyTrips(stopId.toString(), lastLocation?.let { GeoUtils.toLatLng(it) })
                        } else {
                            // wait for a more precise location before looking up the trip
                            Handler().postDelayed({ retryTripsLookup() }, 3000L)
                        }
                        return
                    }

                    // The empty adapter replaces any earlier list, so the empty view can show.
                    adapter = StopTimeAdapter(attachedContext!!, null,
                        null, null, null, this)

                    setupAdapter()

                    handleNextTrips(response)
                    fetchRouteDetails()
                    return
                }

                if (response.isUnauthorized) {
                    logout()
                    return
                }
                if (response.hasErrorMessage) {
                    if (isAddedAndStarted()) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                    return
                }
            }

            showConnectionError(true, taskTag)
        } finally {
            if (hideLoading) {
                hideLoading()
            }
        }
    }

    // When the fragment is not resumed nothing is scheduled, so polling stops until fetchStopInfo
    // runs again. Otherwise the next refresh is scheduled before the response is read, so failed
    // responses keep the poll going.
    private fun handleRealtimeUpdate(response: Response?) {
        if (!isResumed) {
            return
        }
        handler.postDelayed(refreshRunnable, refreshIntervalMillis)

        if (response != null && response.isSuccess) {
            val update = (response as RealTimeUpdatesResponse).data ?: return
            val latitude = update.position?.latitude
            val longitude = update.position?.longitude
            // A delay of -1 means the update carries no delay.
            val delay = update.position?.delay ?: -1
            var time = update.position?.time

            if (time.isNullOrEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.last_update_textview).visibility = View.GONE
            } else {
                // drop the seconds from "HH:mm:ss"
                if (time.length == 8) {
                    // "14:05:33" becomes "14:05". Times of any other length are shown unchanged.
                    time = time.substring(0, 5)
                }
                requireView().findViewById<AppCompatTextView>(R.id.last_update_textview).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.last_update_textview).text = getString(R.string.last_update_format, time)
            }

            // Without coordinates only the update time changes, and the bus marker stays where it
            // was.
            if (latitude == null || longitude == null) {
                return
            }

            if (busMarker != null) {
                busMarker!!.position = LatLng(latitude, longitude)
                if (delay != -1) {
                    // With delay 3, the plural resource is formatted with the count 3.
                    busMarker!!.setSnippet(resources.getQuantityString(R.plurals.bus_delay_minutes, delay, delay))
                } else {
                    busMarker!!.setSnippet("")
                }
                // Hiding and showing an open info window makes it display the new snippet.
                if (busMarker!!.isInfoWindowShown) {
                    busMarker!!.hideInfoWindow()
                    busMarker!!.showInfoWindow()
                }
            } else {
                // On the first position, the bus icon is drawn from a BusOnMapView tinted with the
                // line color through IconGenerator. Its options are kept for redraws. With no map
                // no marker is made, and the next update tries again.
                val iconGenerator = IconGenerator(appContext)
                val iconSize = resources.getDimensionPixelSize(R.dimen.bus_marker_icon_size)
                val busView = BusOnMapView(appContext!!)
                val lineColor = ColorResolver.parseColor(attachedContext!!, route.color)
                busView.setLabelColor(lineColor)
                busView.layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
                iconGenerator.setContentView(busView)
                iconGenerator.setColor(lineColor)
                val bitmap = iconGenerator.makeIcon()
                if (map != null) {
                    val markerOptions = MarkerOptions()
                        .anchor(0.5f, 1f)
                        .icon(BitmapDescriptorHelper.fromBitmap(bitmap))
                        .position(LatLng(latitude, longitude))
                        .title(update.label ?: headsign)
                    busMarkerOptions = markerOptions
                    busMarker = map?.addMarker(markerOptions)
                }
            }
        }

        // The zoom-to-bus button is visible exactly while a bus marker exists.
        if (busMarker != null) {
            requireView().findViewById<AppCompatImageButton>(R.id.zoom_to_bus_button).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.zoom_to_bus_button).visibility = View.GONE
        }
    }

    // A failed response leaves route and banner unchanged. A success without data throws on !!.
    private fun handleRouteResponse(response: Response?) {
        if (response != null && response.isSuccess) {
            route = (response as RouteResponse).data!!
            val message = route.routeMessage
            if (!message.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.trip_message_layout).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.marquee).text = message
            } else {
                requireView().findViewById<LinearLayout>(R.id.trip_message_layout).visibility = View.GONE
            }
        }
    }

    private fun handleNextTrips(nextTrips: NextTripsResponse) {
        // displayDate names the next date with service. With it, the message shows that date and
        // bt_next_date appears. Without it, the no-data text shows and the button is hidden.
        if (!nextTrips.displayDate.isNullOrEmpty()) {
            showErrorMessage(nextTrips.displayDate!!)
        } else {
            showNoData()
        }
    }

    private fun showNoData() {
        requireView().findViewById<AppCompatTextView>(R.id.error_message_textview).setText(R.string.trip_no_data)
        requireView().findViewById<AppCompatButton>(R.id.bt_next_date).visibility = View.GONE
    }

    private fun showErrorMessage(nextAvailableDate: String) {
        requireView().findViewById<AppCompatTextView>(R.id.error_message_textview).text = getString(R.string.trip_no_service_next_date, nextAvailableDate)
        requireView().findViewById<AppCompatButton>(R.id.bt_next_date).visibility = View.VISIBLE
    }

    override fun onStopClick(stop: Stop) {
        // Stop rows in the list open a stop the same way as the map info window.
        listener?.onStopOpened(stop, route, headsign, serviceDate)
    }

    // Month index 0 and day 5 are written as 01 and 05 in the yyyy-MM-dd string.
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {

        val monthToReq = month + 1 // DatePicker months are zero-based
        val date = "%04d-%02d-%02d".format(year, monthToReq, day)

        listener?.onDateChosen(route, headsign!!, date)
    }


    companion object {

        /**
         * Read once, when the class loads: the fetch frequency in seconds times 1000, so 30
         * becomes 30000 ms. Later changes to the stored setting are not picked up.
         */
        private val refreshIntervalMillis: Long

        init {
            refreshIntervalMillis = AppStorage.getInstance().getBusFetchFrequency() * 1000L
        }

        /**
         * Each factory writes one of the key groups that onCreate accepts, and adds the service
         * date only when it is not empty.
         */
        fun newFromStopTime(stopTime: StopTime2, serviceDate: String? = null): Fragment {
            val args = Bundle()
            args.putString("key_stoptime", toJson2(stopTime))
            if (!serviceDate.isNullOrEmpty()) {
                args.putString("key_service_date", serviceDate)
            }
            return TripDetailFragment().withArguments(args)
        }

        fun newFromSimpleStopTime(route: Route, stopTime: StopTime3,
                                  stop: Stop, serviceDate: String?): Fragment {
            val args = Bundle()
            args.putString("key_route", GsonWrapper.getOrCreateGson().toJson(route))
            args.putString("key_simple_stoptime", toJson2(stopTime))
            args.putString("key_stop", toJson2(stop))
            if (!serviceDate.isNullOrEmpty()) {
                args.putString("key_service_date", serviceDate)
            }
            return TripDetailFragment().withArguments(args)
        }

        fun newFromHeadsign(route: Route, headsign: String, serviceDate: String? = null): Fragment {
            val args = Bundle()
            args.putString("key_route", GsonWrapper.getOrCreateGson().toJson(route))
            args.putString("key_headsign", headsign)
            if (!serviceDate.isNullOrEmpty()) {
                args.putString("key_service_date", serviceDate)
            }
            return TripDetailFragment().withArguments(args)
        }

    }
}
