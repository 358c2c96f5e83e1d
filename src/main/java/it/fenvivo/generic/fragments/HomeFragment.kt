/*
 * Runs the home map screen: a map drawn through MapController, with a draggable bottom sheet
 * holding a two-tab ViewPager2 list and a search header that tracks the sheet's edge. Stop and
 * shop results arrive as sticky EventBus events and become map markers, whose info windows report
 * back through HomeFragmentListener. A long press starts a reverse geocoding task, and a place
 * picked in PlacesAutocompleteActivity comes back through onActivityResult. The two results reach
 * the host through the same listener call. The first camera move needs both a laid-out view and a
 * ready map: onGlobalLayout and onMapReady each try it, guarded by cameraInitialized under a lock
 * on the fragment, so whichever runs second does the real move.
 */
package it.fenvivo.generic.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.huawei.hms.maps.HuaweiMap
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.PlacesAutocompleteActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.ReverseGeocodingResponse
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.rest.response.infomobile.TicketShopsResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.utils.NoDragBottomSheetBehavior
import it.fenvivo.generic.views.TouchInterceptorLayout
import io.objectbox.Box
import java.util.concurrent.Future
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds
import org.xms.g.maps.model.MarkerOptions
import unnamed.Analytics
import unnamed.BitmapDescriptorHelper
import unnamed.BottomSheetFragment
import unnamed.BitmapLoader
import unnamed.BusListFragment
import unnamed.CameraUpdates
import unnamed.ColorLoader
import unnamed.DrawableLoader
import unnamed.FavoritesEvent
import unnamed.GeoUtils
import unnamed.HomeFragmentPagerAdapter
import unnamed.InfoWindowHelper
import unnamed.Logger
import unnamed.MapCallbackFactory
import unnamed.MapController
import unnamed.MapFragmentCallbacks
import unnamed.MapFragmentConfig
import unnamed.MapLongClickHelper
import unnamed.MapMarker
import unnamed.MarkerInfoWindowAdapter
import unnamed.PlaceRequest
import unnamed.PlacesHolder
import unnamed.ReverseGeocodingRequest
import unnamed.SearchResultStore
import unnamed.Shop
import unnamed.TrackerHomeDialogFragment
import unnamed.UiHelper
import unnamed.ViewUtils

/**
 * Hosts the map and the bottom sheet. The attaching context must implement HomeFragmentListener,
 * and the map is only created when TalkBack is off, so every map call here goes through a nullable
 * MapController and silently does nothing when there is no map.
 */
class HomeFragment : BaseFragment(), MapFragmentCallbacks, View.OnClickListener,
    MapController.LongClickListener, MapController.InfoWindowClickListener {

    /**
     * Set only in onMapReady; stays null until the map fragment reports ready, and for the whole
     * lifetime when TalkBack is on.
     */
    private var map: MapController? = null
    private var mapFragment: BottomSheetFragment? = null
    private var headerView: View? = null

    /**
     * Created in onGlobalLayout only when TalkBack is off; with TalkBack a
     * NoDragBottomSheetBehavior is used instead and this stays null.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Toggled by the favorites button; while true, area and location updates are also sent as
     * favorite updates and shop markers are drawn.
     */
    private var favoritesRunning: Boolean = false
    /**
     * When true, each new first page of stops reframes the camera; a manual recenter or a
     * search-in-area turns it off, and the idle after a recenter turns it back on.
     */
    private var autoCenter: Boolean = true
    /**
     * Bottom sheet peek height in pixels, read from R.dimen.peek_height and possibly lowered to
     * 55% of the root height once layout is known; also used as the map's bottom padding.
     */
    private var peekHeight = 0
    /**
     * True while the map is showing stops, false after shop results arrive; it decides what the
     * favorites toggle draws.
     */
    private var showStops: Boolean = true
    /**
     * Accumulated stops from every page of the current StopsResponse sequence; a response without
     * a previous page resets it.
     */
    private val stops: ArrayList<Stop> = ArrayList()
    private val stopMarkers: ArrayList<MapMarker> = ArrayList()
    private val shopMarkers: ArrayList<MapMarker> = ArrayList()
    private val shops: ArrayList<Shop> = ArrayList()

    /**
     * Future cancelled before each new long-press lookup.
     */
    private var pendingTask: Future<*>? = null
    private var listener: HomeFragmentListener? = null
    private var pagerAdapter: HomeFragmentPagerAdapter? = null
    /**
     * Set only by the center-on-position button, so onCameraIdle can tell the idle at the end of
     * that animation from idles caused by the user panning.
     */
    private var cameraMoving = false
    /**
     * True when the camera was last idle above zoom 15 while not following; the touch interceptor
     * then fades the search-in-area button back in.
     */
    private var searchInAreaEnabled: Boolean = false
    private var searchResultBox: Box<SearchResult>? = null
    /**
     * Written under the fragment lock in onGlobalLayout and read under it in onMapReady, so the
     * first camera move happens exactly once both sides are ready.
     */
    @Volatile
    private var cameraInitialized = false
    /**
     * Becomes true once a fix with accuracy below 25 m arrives; from then on, location updates no
     * longer move the camera.
     */
    @Volatile
    private var hasAccurateFix = false

    /**
     * Keeps the camera and the floating search header in step with the sheet: settling collapsed
     * or hidden reframes on the stops, and each slide step repositions the header and the map's
     * bottom padding.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        // Only collapsed, expanded and hidden get an action; dragging and settling states fall
        // through.
        @SuppressLint("SwitchIntDef")
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    zoomToStops(stops)
                }
                BottomSheetBehavior.STATE_EXPANDED -> {
                    trackEvent("scroll_up")
                }
                BottomSheetBehavior.STATE_HIDDEN -> zoomToStops(stops)
            }
        }

        // Runs on every drag frame, so the header position and map padding follow the sheet
        // continuously.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            Logger.d(
                "HomeFragment",
                "SlideOffset: $slideOffset"
            )
            val position = bottomSheet.y
            Logger.d(
                "HomeFragment",
                "BottomSheetPosition: $position"
            )
            // The header is clamped between frame_map.height - peekHeight and frame_top.y. With a
            // map 1000 px tall, peek 300 and frame_top at 900: sheet at 500 puts the header at
            // 700, at 800 it follows to 800, and at 950 it stops at 900.
            var headerStartPosition = 0f
            if (view?.findViewById<View>(R.id.frame_map) != null) {
                headerStartPosition =
                    (view!!.findViewById<FrameLayout>(R.id.frame_map).height - peekHeight).toFloat()
            }
            if (position < headerStartPosition) {
                view?.findViewById<View>(R.id.layout_title_search)
                    ?.y = headerStartPosition
            } else {
                if (position < (view?.findViewById<FrameLayout>(R.id.frame_top)?.y ?: 0f)) {
                    view?.findViewById<View>(R.id.layout_title_search)
                        ?.y = position
                } else {
                    view?.findViewById<View>(R.id.layout_title_search)
                        ?.y = view?.findViewById<FrameLayout>(R.id.frame_top)?.y ?: 0f
                }
            }
            // hiddenSpace is how much of the map lies below the header; the bottom padding is that
            // amount capped at peekHeight. With the map 1000 px and the header at 800 the padding
            // is 200; with the header at 700 it is 300, the full peek.
            var hiddenSpace = 0f
            if (view?.findViewById<View>(R.id.frame_map) != null &&
                view?.findViewById<View>(R.id.layout_title_search) != null
            ) {
                hiddenSpace =
                    view!!.findViewById<FrameLayout>(R.id.frame_map).height -
                            view!!.findViewById<View>(
                                R.id.layout_title_search
                            ).y
            }
            if (hiddenSpace < peekHeight) {
                map?.setPadding(0, 0, 0, hiddenSpace.toInt())
            } else {
                map?.setPadding(0, 0, 0, peekHeight)
            }
        }
    }

    override fun getScreenName(): String {
        return "home"
    }

    /**
     * Reads the nominal peek height early, because onGlobalLayout only ever lowers it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        peekHeight = resources.getDimensionPixelSize(R.dimen.peek_height)
    }

    /**
     * Inflates the layout and, on first creation only, adds the map fragment and clears stale
     * sticky results; later calls reuse the existing map.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.home_fragment, container, false)
        // The sticky stop and shop results are dropped before a new map is created, so registering
        // on the bus in onResume does not replay markers from an earlier session onto it.
        if (map == null) {
            EventBus.getDefault().removeStickyEvent(StopsResponse::class.java)
            EventBus.getDefault().removeStickyEvent(TicketShopsResponse::class.java)

            // With TalkBack on, no map fragment is added, so onMapReady never runs and map stays
            // null.
            if (!UiHelper.isTalkBackEnabled(application!!)) {
                mapFragment = BottomSheetFragment.newInstance(MapFragmentConfig())
                mapFragment!!.setCallbacks(this)
                childFragmentManager.beginTransaction()
                    .replace(R.id.container_map, mapFragment!!)
                    .commit()
            }
        }
        ViewUtils.setElevation(view.findViewById<LinearLayout>(R.id.layout_scroll), 20F)
        ViewUtils.setElevation(view.findViewById<TabLayout>(R.id.tabs), 30F)
        // The header is inflated without a parent because onViewCreated installs it as the action
        // bar's custom view.
        headerView = inflater.inflate(R.layout.layout_title_search, null)
        headerView?.setOnClickListener {
            PlacesAutocompleteActivity.startFrom(attachedContext!!, this, true, false)
        }
        // Any touch on the map area stops following, hides the sheet to give the map full height,
        // switches back to stop mode and, if the last idle enabled it, brings back the
        // search-in-area button.
        view.findViewById<TouchInterceptorLayout>(R.id.touch_interceptor)
            .setOnInterceptedTouchEvent { _, _ ->
                cameraMoving = false
                pagerAdapter?.busListFragment?.isFollowing = false
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                showStops = true
                if (searchInAreaEnabled) {
                    val searchButton = getView()!!.findViewById<View>(R.id.btn_search_in_area)
                    UiHelper.fadeView(searchButton, true, requireContext())
                }
                true
            }
        // All six buttons share onClick, which dispatches on the view id.
        view.findViewById<FloatingActionButton>(R.id.center_on_position).setOnClickListener(this)
        view.findViewById<FloatingActionButton>(R.id.toggle_search).setOnClickListener(this)
        view.findViewById<FloatingActionButton>(R.id.toggle_favorites).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_search_in_area).setOnClickListener(this)
        view.findViewById<FloatingActionButton>(R.id.show_tracked_list).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.select_on_map).setOnClickListener(this)
        val container = view.findViewById<FrameLayout>(R.id.container)
        container.visibility = View.VISIBLE
        return view
    }

    /**
     * Sets up accessibility, the recenter button, the action bar header and a one-shot layout
     * listener that configures the bottom sheet and makes the first camera move.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAccessibility()
        val follow = getView()!!.findViewById<FloatingActionButton>(R.id.center_on_position)
        follow.setImageDrawable(DrawableLoader.getDrawable(application!!, R.drawable.ic_my_location_24dp))
        val floatingActionButton = getView()!!.findViewById<ImageButton>(R.id.center_on_position)
        floatingActionButton.setColorFilter(
            ColorLoader.getColor(application!!, R.color.fab_background_color)
        )
        // Clears the show-title flag, then switches to a custom view so the search header replaces
        // the title.
        actionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE)
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar?.customView = headerView
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        // Swiping is disabled; pages change only through the tabs.
        getView()!!.findViewById<ViewPager2>(R.id.view_pager).isUserInputEnabled = false

        // Sizes depend on measured heights, so the setup waits for the first layout pass.
        getView()!!.findViewById<LinearLayout>(R.id.layout_scroll)
            .viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed on its first call, so the setup runs once per view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getView()?.findViewById<LinearLayout>(R.id.layout_scroll)
                        ?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
                // A tab switch puts this screen back for a moment and removes it again: its view can
                // be gone before its first layout pass, and then there is nothing left to set up.
                if (getView() == null) return
                // With TalkBack, the sheet is fixed open with a behavior that cannot be dragged,
                // so all list content stays reachable without gestures.
                if (UiHelper.isTalkBackEnabled(application!!)) {
                    val params =
                        view.findViewById<LinearLayout>(R.id.layout_scroll).layoutParams as? CoordinatorLayout.LayoutParams
                    if (params != null) {
                        val behavior = NoDragBottomSheetBehavior<View>()
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        params.behavior = behavior
                    }
                } else {
                    val rootView = getView()?.findViewById<ConstraintLayout>(R.id.root_view)
                    // The peek is capped at 55% of the root height: a 1000 px root gives 550, so a
                    // 600 px dimen becomes 550 while a 400 px dimen is kept.
                    val height = ((rootView?.height ?: 0) * 0.55).toInt()
                    if (height < peekHeight) {
                        peekHeight = height
                    }
                    bottomSheetBehavior =
                        BottomSheetBehavior.from(view.findViewById<View>(R.id.layout_scroll))
                    // The callback is set after the state and peek are configured.
                    bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                    bottomSheetBehavior!!.isHideable = true
                    bottomSheetBehavior!!.skipCollapsed = false
                    bottomSheetBehavior!!.peekHeight = peekHeight
                    bottomSheetBehavior!!.setBottomSheetCallback(bottomSheetCallback)
                }
                // Same clamp as onSlide, applied once before any drag so the header starts in
                // place; when frame_map is absent, the sheet's own y is used as the position.
                val frameMap = getView()?.findViewById<FrameLayout>(R.id.frame_map)
                val headerStart: Float? =
                    if (frameMap == null) null else (frameMap.height - peekHeight).toFloat()
                val position = headerStart
                    ?: (getView()?.findViewById<LinearLayout>(R.id.layout_scroll)?.y ?: 0f)
                val mapHeight = getView()?.findViewById<FrameLayout>(R.id.frame_map)?.height ?: 0
                val topLimit = getView()?.findViewById<FrameLayout>(R.id.frame_top)?.y ?: 0f
                val minPosition = (mapHeight - peekHeight).toFloat()
                if (position < minPosition) {
                    getView()?.findViewById<View>(R.id.layout_title_search)?.y = minPosition
                } else if (position < topLimit) {
                    getView()?.findViewById<View>(R.id.layout_title_search)?.y = position
                } else {
                    getView()?.findViewById<View>(R.id.layout_title_search)?.y = topLimit
                }
                // The lock pairs this initial move with the one in onMapReady. If the map is not
                // ready yet, the map?. calls do nothing, but cameraInitialized is still set so
                // onMapReady repeats the move.
                synchronized(
                    this@HomeFragment
                ) {
                    try {
                        val location = lastLastLocation
                        // A fix with known accuracy of 25 m or better zooms to it at level 14;
                        // otherwise the bounds from GeoUtils.parseSardiniaBounds are framed with
                        // 20 px padding.
                        if (location != null && location.hasAccuracy() && !(location.accuracy > 25f)) {
                            map?.setPadding(0, 0, 0, peekHeight)
                            map?.moveCamera(
                                CameraUpdates.newLatLngZoom(
                                    GeoUtils.toLatLng(location),
                                    14f
                                )
                            )
                        } else {
                            map?.setPadding(0, 0, 0, peekHeight)
                            map?.moveCamera(
                                CameraUpdates.newLatLngBounds(
                                    GeoUtils.parseSardiniaBounds(),
                                    20
                                )
                            )
                        }
                    } catch (ex: java.lang.Exception) {
                        Logger.e(ex)
                    }
                    cameraInitialized = true
                }
            }
        })
    }

    /**
     * Draws one centred merchant icon per shop with coordinates and records each marker in
     * shopMarkers so it can be removed later; the icon bitmap is built once for the whole batch.
     */
    fun addShopMarkers(shops: List<Shop>) {
        val shopIcon = BitmapLoader.fromDrawable(R.drawable.mechant_icon, application!!)
        for (shop in shops) {
            val shopLat = shop.lat
            val shopLon = shop.lon
            if (shopLat != null && shopLon != null) {
                // No markers are added with TalkBack on, matching the absence of a map.
                if (!UiHelper.isTalkBackEnabled(application!!)) {
                    val marker = map?.addMarker(
                        MarkerOptions()
                            .position(LatLng(shopLat, shopLon))
                            .anchor(0.5f, 0.5f)
                            .title(shop.name)
                            .icon(BitmapDescriptorHelper.fromBitmap(shopIcon))
                    )
                    // The tag lets onInfoWindowClick route a tap on this marker to onShopClicked.
                    marker?.tag = shop
                    if (marker != null) {
                        shopMarkers.add(marker)
                    }
                }
            }
        }
    }

    /**
     * Reattaches the pager adapter dropped in onStop; the adapter itself is created once and
     * reused for the fragment's lifetime.
     */
    override fun onStart() {
        super.onStart()
        if (pagerAdapter == null) {
            pagerAdapter =
                HomeFragmentPagerAdapter(childFragmentManager, attachedContext!!, lifecycle)
        }
        view!!.findViewById<ViewPager2>(R.id.view_pager).adapter = pagerAdapter
        // Tab 0 is labelled tracking and every other position favorites.
        val tabLayoutMediator = TabLayoutMediator(
            view!!.findViewById(R.id.tabs), view!!.findViewById<ViewPager2>(
                R.id.view_pager
            )
        ) { tab, position ->
            if (position == 0) {
                tab.text = application!!.getString(R.string.label_tracking)
            } else {
                tab.text = application!!.getString(R.string.label_favorites)
            }
        }
        tabLayoutMediator.attach()
        Analytics.checkPlayServices(lifecycleActivity)
        val fab = view!!.findViewById<FloatingActionButton>(R.id.toggle_favorites)
        fab.show()
        updateFavoritesButton()
    }

    /**
     * Detaches the adapter before the fragment stops; onStart attaches it again.
     */
    override fun onStop() {
        val pager = view!!.findViewById<ViewPager2>(R.id.view_pager)
        pager.adapter = null
        super.onStop()
    }

    /**
     * Unregisters from the bus and the pager, mirroring onResume, so no sticky result or page
     * change is handled while paused.
     */
    override fun onPause() {
        unregisterEventBus()
        val pager = view!!.findViewById<ViewPager2>(R.id.view_pager)
        pager.unregisterOnPageChangeCallback(pageChangeCallback)
        super.onPause()
    }

    /**
     * Only selecting page 1 is reported to analytics.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            Logger.d(
                "HomeFragment",
                "Pager position: $position"
            )
            if (position == 1) {
                trackEvent("tab_preferiti")
            }
        }
    }

    /**
     * Registering here delivers any pending sticky StopsResponse or TicketShopsResponse to
     * onNearStops and onNearShops on the main thread.
     */
    override fun onResume() {
        super.onResume()
        registerEventBus()
        val pager = view!!.findViewById<ViewPager2>(R.id.view_pager)
        pager.registerOnPageChangeCallback(pageChangeCallback)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.map_title)
    }

    /**
     * Fails fast with a RuntimeException when the context does not implement HomeFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is HomeFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(
                requireContext().toString() + " must implement OnHomeFragmentInteractionListener"
            )
        }
    }

    /**
     * The map fragment also gets destroy calls forwarded directly from here.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapFragment?.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapFragment?.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Zooms to level 14 with the bottom padding set to the peek, so the point lands in the middle
     * of the map area above the collapsed sheet.
     */
    fun moveCameraToLocation(location: Location) {
        map?.setPadding(0, 0, 0, peekHeight)
        map?.moveCamera(
            CameraUpdates.newLatLngZoom(
                GeoUtils.toLatLng(location), 14f
            )
        )
    }

    /**
     * The location layer is only turned on for a valid session; the built-in button stays off
     * because center_on_position does that job.
     */
    @SuppressLint("MissingPermission")
    override fun onLocationPermissionGranted() {
        if (isSessionValid) {
            map?.setMyLocationEnabled(true)
            map?.uiSettings?.setMyLocationButtonEnabled(false)
        }
    }

    /**
     * Stores the controller, configures the UI and listeners, and makes the first camera move if
     * onGlobalLayout already ran.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: MapController?) {
        this.map = map
        map?.uiSettings?.setCompassEnabled(false)
        this.map?.uiSettings?.setMapToolbarEnabled(true)
        this.map?.uiSettings?.setMyLocationButtonEnabled(false)
        this.map?.uiSettings?.setZoomControlsEnabled(false)
        this.map?.uiSettings?.setIndoorLevelPickerEnabled(false)
        this.map?.setBuildingsEnabled(false)
        this.map?.setOnMapLongClickListener(this)
        this.map?.setOnInfoWindowClickListener(this)
        this.map?.setCallbacks(this)
        this.map?.setOnCameraIdleListener { onCameraIdle() }
        this.map?.setInfoWindowAdapter(MarkerInfoWindowAdapter(application!!))
        if (isSessionValid) {
            this.map?.setMyLocationEnabled(true)
            this.map?.uiSettings?.setMyLocationButtonEnabled(false)
        }
        // Same lock as onGlobalLayout: whichever of the two runs second performs the initial
        // camera move.
        synchronized(
            this
        ) {
            if (cameraInitialized) {
                try {
                    val location = lastLastLocation
                    if (location != null && location.hasAccuracy() && !(location.accuracy > 25f)) {
                        this.map?.setPadding(0, 0, 0, peekHeight)
                        this.map?.moveCamera(
                            CameraUpdates.newLatLngZoom(
                                GeoUtils.toLatLng(location),
                                14f
                            )
                        )
                    } else {
                        this.map?.setPadding(0, 0, 0, peekHeight)
                        this.map?.moveCamera(
                            CameraUpdates.newLatLngBounds(
                                GeoUtils.parseSardiniaBounds(),
                                20
                            )
                        )
                    }
                } catch (ex: java.lang.Exception) {
                    Logger.e(ex)
                }
            }
        }
    }

    /**
     * Until an accurate fix arrives, each location update recentres the camera according to the
     * sheet state; afterwards updates are ignored here.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Checked again inside the lock so two updates racing past the first check do not both
        // move the camera.
        if (!hasAccurateFix) {
            synchronized(
                this
            ) {
                if (!hasAccurateFix) {
                    // A fix with accuracy below 25 m ends the recentring; a worse one still moves
                    // the camera but keeps the flag false, so the next update is also handled.
                    hasAccurateFix =
                        location.hasAccuracy() && location.accuracy < 25f
                    val state = bottomSheetBehavior?.state
                    // Collapsed uses zoom 14 with peek padding; hidden uses zoom 16 with no
                    // padding, since the sheet covers nothing. When the sheet is expanded or
                    // absent, the camera is not moved.
                    if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                        moveCameraToLocation(location)
                    } else if (state == BottomSheetBehavior.STATE_HIDDEN) {
                        map?.setPadding(0, 0, 0, 0)
                        map?.moveCamera(
                            CameraUpdates.newLatLngZoom(
                                GeoUtils.toLatLng(location),
                                16f
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Cancels whatever pendingTask holds before starting a new reverse geocoding lookup for the
     * pressed point.
     */
    private fun fetchLongPressAddress(coordinate: LatLng) {
        clearPendingTask()
        launchTask(ReverseGeocodingRequest(coordinate, application!!), false)
    }

    override fun onMapLongClick(latLng: LatLng?) {
        if (latLng != null) {
            trackEvent("longpress_mappa")
            fetchLongPressAddress(latLng)
        }
    }

    /**
     * Called whenever the camera stops. After a recentre it refreshes the nearby list; while not
     * following, it decides whether search-in-area may be offered.
     */
    private fun onCameraIdle() {
        // The radius passed on is the distance in metres from the screen centre to the far-right
        // corner, a half diagonal of the visible area.
        if (cameraMoving) {
            cameraMoving = false
            pagerAdapter?.busListFragment?.isFollowing = true
            autoCenter = true
            val location = lastLastLocation
            if (location != null) {
                val center = map?.cameraPosition?.target
                val corner = map?.projection?.visibleRegion?.farRight
                if (center != null && corner != null) {
                    val screenWidth =
                        GeoUtils.toLocation(center).distanceTo(GeoUtils.toLocation(corner))
                    pagerAdapter?.busListFragment?.updateLocation(
                        location,
                        1,
                        screenWidth.toInt()
                    )
                    if (favoritesRunning) {
                        pagerAdapter?.busListFragment?.updateFavoriteLocation(
                            location,
                            1,
                            screenWidth.toInt()
                        )
                    }
                }
            }
        }
        // When the camera is idle above zoom 15 while not following, the button is shown,
        // otherwise hidden; a missing camera position counts as zoom 20, which enables it.
        if (pagerAdapter?.busListFragment?.isFollowing == false) {
            val zoom = map?.cameraPosition?.zoom ?: 20f
            searchInAreaEnabled = zoom > 15f
            val searchButton = view?.findViewById<AppCompatButton>(R.id.btn_search_in_area)
            if (searchButton != null) {
                UiHelper.fadeView(searchButton, searchInAreaEnabled, requireContext())
            }
        }
    }

    /**
     * Dispatches on the marker tag set when the marker was added: stops go to onStopSelected and
     * shops to onShopClicked, and any other tag is ignored.
     */
    override fun onInfoWindowClick(marker: MapMarker?) {
        if (marker != null) {
            val data = marker.tag
            if (data != null) {
                if (data is Stop) {
                    listener?.onStopSelected(data)
                } else if (data is Shop) {
                    listener?.onShopClicked(data)
                }
            }
        }
    }

    /**
     * These getters return adapters built by the helper classes, so one listener implementation
     * here serves both the Huawei and the Google map APIs.
     */
    override fun getMapLongClickListener(): HuaweiMap.OnMapLongClickListener {
            return MapLongClickHelper.forHuawei(this)
        }

    override fun getInfoWindowClickListener(): HuaweiMap.OnInfoWindowClickListener {
            return InfoWindowHelper.forHuawei(this)
        }

    override fun getMapReadyCallback(): OnMapReadyCallback {
            return MapCallbackFactory.create(this)
        }

    override fun getGoogleMapLongClickListener(): GoogleMap.OnMapLongClickListener {
            return MapLongClickHelper.forGoogle(this)
        }

    override fun getGoogleInfoWindowClickListener(): GoogleMap.OnInfoWindowClickListener {
            return InfoWindowHelper.forGoogle(this)
        }

    /**
     * Returns the coordinator layout; view must exist, so this is only valid between onCreateView
     * and onDestroyView.
     */
    override fun getRootLayout(): CoordinatorLayout {
        return view!!.findViewById(R.id.coordinator)
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return true
    }

    /**
     * Only the tag shown here gets the loading indicator; handleResponse hides it again in its
     * finally block.
     */
    override fun onTaskStarted(tag: String) {
        when (tag) {
            "i0aaYt" -> {
                showLoading()
            }
        }
    }

    /**
     * Only responses under this one tag are handled, and handleResponse treats them as reverse
     * geocoding results.
     */
    override fun onTaskFinished(tag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(tag, response, requestCode)
        when (tag) {
            "i0aaYt" -> {
                handleResponse(tag, response)
            }
        }
    }

    override fun onRetryTask(tag: String, requestCode: Int) {
        // Nothing to do
    }

    override fun cancelPendingWork() {}
    /**
     * Only request code 121 with RESULT_OK is handled; the picked place arrives as JSON in the
     * "result" extra and is parsed with the shared Gson instance.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 121) {
            if (resultCode == Activity.RESULT_OK) {
                val resultStr = data?.getStringExtra("result")
                val searchResult =
                    GsonWrapper.getOrCreateGson().fromJson(
                        resultStr,
                        SearchResult::class.java
                    )

                // A result without coordinates that is not the user's own position needs a place
                // lookup first. If it has no placeId either, nothing is reported.
                if (searchResult.position == null && searchResult.isMyPosition.not()) {
                    if (searchResult.placeId != null && searchResult.placeId!!.isNotEmpty()) {
                        val placeId = searchResult.placeId!!

                        val request = PlaceRequest(placeId)

                        // The callback fills in position and viewport from the fetched place,
                        // stores the result in the ObjectBox box when one is available, and only
                        // then notifies the listener.
                        PlacesHolder.placesClient.fetchPlace(request) { response ->
                            val place = response.place
                            searchResult.position = place.latLng
                            searchResult.viewport = place.viewport
                            if (searchBox != null) {
                                SearchResultStore.persistResult(searchBox!!, searchResult)
                            }
                            notifyResultSelected(searchResult)
                        }
                    }
                } else {
                    // Results that already have a position, or that mean the user's own position,
                    // are reported as they are.
                    notifyResultSelected(searchResult)
                }
            }
        }
    }

    private fun clearPendingTask() {
        cancelFuture(pendingTask)
    }

    /**
     * Dispatches every button click of the screen by view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // map.clear() removes every marker, shops included; only the current stops are drawn
            // again.
            R.id.toggle_search -> {
                isRouteFieldsVisible()
                updateToggleSearchIcon()
                map?.clear()
                addStopMarkers(stops)
            }
            // The new state is posted as a sticky FavoritesEvent, so subscribers registered later
            // also receive it.
            R.id.toggle_favorites -> {
                favoritesRunning = favoritesRunning.not()
                EventBus.getDefault().postSticky(FavoritesEvent(favoritesRunning))
                updateFavoritesButton()
                if (favoritesRunning) {
                    // In stop mode, the favorites list is refreshed for the visible area, with the
                    // centre-to-corner distance as the radius; in shop mode, the shop markers are
                    // drawn instead.
                    if (showStops) {
                        val center = map?.cameraPosition?.target
                        val corner = map?.projection?.visibleRegion?.farRight
                        if (center != null && corner != null) {
                            val screenWidth =
                                GeoUtils.toLocation(center).distanceTo(GeoUtils.toLocation(corner))
                            pagerAdapter?.busListFragment?.updateFavoriteArea(
                                center,
                                1,
                                screenWidth.toInt()
                            )
                        }
                    } else {
                        addShopMarkers(shops)
                    }
                } else {
                    // Turning favorites off removes the shop markers and empties their list.
                    for (marker in shopMarkers) {
                        marker.remove()
                    }
                    shopMarkers.clear()
                }
            }
            // With a known location, the camera animates to it and cameraMoving marks the coming
            // idle as the end of a recentre. Without one, location updates are requested unless a
            // request is already pending.
            R.id.center_on_position -> {
                val location = lastLastLocation
                if (location != null) {
                    autoCenter = false
                    showStops = true
                    cameraMoving = true
                    map?.animateCamera(
                        CameraUpdates.newLatLng(
                            GeoUtils.toLatLng(location)
                        )
                    )
                    val searchButton = view!!.findViewById<View>(R.id.btn_search_in_area)
                    UiHelper.fadeView(searchButton, false, requireContext())
                } else if (!isWaitingForLocation()) {
                    requestLocationUpdates()
                }
            }
            // Searches the visible area: the radius is the distance in metres from the centre to
            // the far-right corner, and favorites are refreshed too while they are on.
            R.id.btn_search_in_area -> {
                autoCenter = false
                val center = map?.cameraPosition?.target
                val corner = map?.projection?.visibleRegion?.farRight
                if (center != null && corner != null) {
                    val centerLocation = GeoUtils.toLocation(center)
                    val cornerLocation = GeoUtils.toLocation(corner)
                    val screenDiameter = centerLocation.distanceTo(cornerLocation)
                    pagerAdapter?.busListFragment?.updateArea(center, 1, screenDiameter.toInt())
                    if (favoritesRunning) {
                        pagerAdapter?.busListFragment?.updateFavoriteArea(
                            center,
                            1,
                            screenDiameter.toInt()
                        )
                    }
                }
                val searchButton = view!!.findViewById<View>(R.id.btn_search_in_area)
                UiHelper.fadeView(searchButton, false, requireContext())
            }

            // Opens the tracker dialog with the current stop list.
            R.id.show_tracked_list -> TrackerHomeDialogFragment.newInstance(stops)
                .show(
                    parentFragmentManager,
                    "TrackerHomeDialogFragment"
                )
            // Collapsing the sheet uncovers the map; the state callback then reframes on the
            // stops.
            R.id.select_on_map -> bottomSheetBehavior?.state =
                BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * A sticky subscription, so a result posted before registration is delivered as soon as
     * onResume registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNearShops(ticketShopsResponse: TicketShopsResponse?) {
        if (ticketShopsResponse == null) {
            return
        }
        // Shop results replace the previous shops and their markers completely and switch the
        // screen to shop mode.
        showStops = false
        for (marker in shopMarkers) {
            marker.remove()
        }
        shopMarkers.clear()
        shops.clear()
        shops.addAll(ticketShopsResponse.results!!)
        addShopMarkers(shops)
    }

    /**
     * A sticky subscription; paged stop results either start a new list or extend the current one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNearStops(stopsResponse: StopsResponse?) {
        if (stopsResponse == null) {
            return
        }
        val stops = stopsResponse.results!!
        // A page with a previous page is appended, keeping the existing markers. Any other page
        // resets the list and removes the old stop markers.
        if (stopsResponse.hasPrevious()) {
            this.stops.addAll(stops)
        } else {
            this.stops.clear()
            this.stops.addAll(stops)
            for (marker in stopMarkers) {
                marker.remove()
            }
            stopMarkers.clear()
        }
        // Markers and zoom use only this page's stops, so a later page reframes the camera on its
        // own stops rather than on the whole accumulated list.
        if (stops.isNotEmpty()) {
            addStopMarkers(stops)
            if (autoCenter) {
                zoomToStops(stops)
            }
        }
    }

    fun isRouteFieldsVisible(): Boolean {
        return false
    }

    /**
     * Picks the collapse icon when isRouteFieldsVisible returns true and the expand icon
     * otherwise.
     */
    fun updateToggleSearchIcon() {
        if (isRouteFieldsVisible()) {
            val button = view!!.findViewById<FloatingActionButton>(R.id.toggle_search)
            button.setImageDrawable(DrawableLoader.getDrawable(application!!, R.drawable.ic_route_collapse))
        } else {
            val button = view!!.findViewById<FloatingActionButton>(R.id.toggle_search)
            button.setImageDrawable(DrawableLoader.getDrawable(application!!, R.drawable.ic_route_expand))
        }
    }

    /**
     * Shows a filled star with the accent tint while favorites are on, and an outlined star with
     * the enabled tint when they are off.
     */
    private fun updateFavoritesButton() {
        if (favoritesRunning) {
            val follow = view!!.findViewById<FloatingActionButton>(R.id.toggle_favorites)
            follow.setImageDrawable(DrawableLoader.getDrawable(application!!, R.drawable.ic_stars_white_24dp))
            val floatingActionButton =
                view!!.findViewById<ImageButton>(R.id.toggle_favorites)
            floatingActionButton.setColorFilter(ColorLoader.getColor(application!!, R.color.accent))
        } else {
            val follow = view!!.findViewById<FloatingActionButton>(R.id.toggle_favorites)
            follow.setImageDrawable(DrawableLoader.getDrawable(application!!, R.drawable.ic_star_border_white_24dp))
            val floatingActionButton =
                view!!.findViewById<ImageButton>(R.id.toggle_favorites)
            floatingActionButton.setColorFilter(
                ColorLoader.getColor(application!!, R.color.fab_enabled_color)
            )
        }
    }

    /**
     * Animates the camera over 200 ms to frame the given stops, with 5 dp of padding. Empty input
     * or an unknown user location leaves the camera where it is.
     */
    private fun zoomToStops(stops: ArrayList<Stop>?) {
        if (stops == null || stops.isEmpty()) {
            return
        }
        val builder = LatLngBounds.builder()
        val location = lastLastLocation
        var validPositions = false
        // Stops without coordinates are skipped; validPositions records whether at least one stop
        // made it into the bounds.
        if (location != null) {
            val locationLatitude = location.latitude
            val locationLongitude = location.longitude
            for (stop in stops) {
                val latitude = stop.lat
                val longitude = stop.lon
                if (latitude != null && longitude != null) {
                    builder.include(LatLng(latitude, longitude))
                    if (pagerAdapter?.busListFragment?.isFollowing == true) {
                        // Mirror the stop around the current location to keep it centered
                        val latitudeDiff = latitude - locationLatitude
                        val longitudeDiff = longitude - locationLongitude
                        builder.include(
                            LatLng(
                                locationLatitude - latitudeDiff,
                                locationLongitude - longitudeDiff
                            )
                        )
                    }
                    validPositions = true
                }
            }
        }
        // The move only happens while the fragment is added and started, so resources and the view
        // are available.
        if (validPositions && isAddedAndStarted()) {
            val metrics: DisplayMetrics? = resources.displayMetrics
            if (metrics != null) {
                // 5 dp is converted to pixels for the bounds padding; at density 2.0 it becomes 10
                // px.
                val padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    5F,
                    metrics
                )
                map?.animateCamera(
                    CameraUpdates.newLatLngBounds(builder.build(), padding.toInt()),
                    200,
                    null
                )
            }
        }
    }

    /**
     * Adds a stop icon for each stop with coordinates and records each marker in stopMarkers so
     * onNearStops can remove it when the list resets.
     */
    private fun addStopMarkers(stops: List<Stop>) {
        for (stop in stops) {
            val latitude = stop.lat
            val longitude = stop.lon
            if (latitude != null && longitude != null) {
                if (!UiHelper.isTalkBackEnabled(application!!)) {
                    // Anchored at 0.93 of the icon height, so a point near the bottom of the stop
                    // icon sits on the stop's coordinate.
                    val marker = map?.addMarker(
                        MarkerOptions()
                            .position(
                                LatLng(
                                    latitude,
                                    longitude
                                )
                            )
                            .anchor(0.5f, 0.93f)
                            .title(stop.name)
                            .icon(BitmapDescriptorHelper.fromResource(R.drawable.stop))
                    )
                    marker?.tag = stop
                    if (marker != null) {
                        stopMarkers.add(marker)
                    }
                }
            }
        }
    }

    /**
     * Hides the map's children and the map overlay controls from accessibility services.
     */
    private fun setupAccessibility() {
        UiHelper.setChildrenImportantForAccessibility(view!!.findViewById<ViewGroup>(R.id.frame_map), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.touch_interceptor), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.select_on_map), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.layout_title_search), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.frame_top), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.show_tracked_list), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById(R.id.center_on_position), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    /**
     * Register and unregister failures are logged rather than thrown, so an unmatched call does
     * not crash the lifecycle methods.
     */
    private fun registerEventBus() {
        try {
            EventBus.getDefault().register(this)
        } catch (ex: Exception) {
            Logger.e(ex)
        }
    }

    private fun notifyResultSelected(result: SearchResult) {
        listener?.onSearchResultSelected(result)
    }

    /**
     * Looks up the ObjectBox box lazily and caches it; when MyApplication.boxStore is null it
     * returns null, and the lookup is tried again on the next access.
     */
    private val searchBox: Box<SearchResult>?
        get() {
            if (searchResultBox == null) {
                val store = MyApplication.boxStore
                searchResultBox = store?.boxFor(SearchResult::class.java)
            }
            return searchResultBox
        }

    private fun unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (ex: Exception) {
            Logger.e(ex)
        }
    }

    /**
     * Turns a reverse geocoding response into one outcome: the listener gets a found address, a
     * successful response without a result shows a toast, and anything else shows a connection
     * error. Loading is hidden in every case.
     */
    private fun handleResponse(tag: String?, response: Response?) {
        try {
            // The cast assumes that the only tag routed here belongs to a
            // ReverseGeocodingResponse.
            if (response != null && response.isSuccess) {
                val result = (response as ReverseGeocodingResponse).result
                if (result != null) {
                    notifyResultSelected(result)
                    return
                }
                // The toast needs an attached context, so it is skipped when the fragment is not
                // added and started.
                if (isAddedAndStarted()) {
                    Toast.makeText(
                        attachedContext!!,
                        R.string.error_service_unavailable,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            // A null or failed response lands here.
            showConnectionError(false)
        } finally {
            hideLoading()
        }
    }

    /**
     * The contract the host must implement: selected stops come through StopListener, and search
     * results and shop taps through the two calls below.
     */
    interface HomeFragmentListener : BusListFragment.StopListener {
        fun onSearchResultSelected(result: SearchResult?)
        fun onShopClicked(shop: Shop?)
    }

    /**
     * createInstance attaches an empty argument bundle; the fragment reads nothing from it.
     */
    companion object {
        fun createInstance(): Fragment {
            val args = Bundle()
            return HomeFragment().withArguments(args)
        }
    }
}
