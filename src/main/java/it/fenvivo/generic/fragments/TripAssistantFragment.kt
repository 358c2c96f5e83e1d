/*
 * Shows a map-based trip assistant in one of two modes, chosen by the fragment arguments: an
 * itinerary with departure and destination, or a trip with its stop times. The companion factories
 * serialize these models into JSON string arguments. onCreate parses them back and sets
 * isStopMode, which then steers onCreateView (provisional camera center and controls) and
 * onMapReady (markers, polylines and the bounds fit). Live data arrives over EventBus only between
 * onResume and onPause: sticky Indication events update the instruction card and route header,
 * location events move the camera, and StopTripEvent ends the trip. The assistant service is bound
 * from onStart to onStop. Camera following is shared state, guarded by synchronizing on the
 * fragment: a map touch pauses following for five seconds.
 */
package it.fenvivo.generic.fragments

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.ui.IconGenerator

import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.LineVehicleView
import it.fenvivo.generic.views.MapInterceptorLayout

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.xms.g.maps.model.Dot
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds
import org.xms.g.maps.model.MarkerOptions
import org.xms.g.maps.model.PolylineOptions

import unnamed.AppStorage
import unnamed.BitmapDescriptorHelper
import unnamed.BottomSheetFragment
import unnamed.CameraPosition
import unnamed.CameraUpdates
import unnamed.ColorLoader
import unnamed.DrawableLoader
import unnamed.MapFragmentCallbacks
import unnamed.GeoUtils
import unnamed.Itinerary
import unnamed.LocationWrapper
import unnamed.Logger
import unnamed.MapCallbackFactory
import unnamed.MapController
import unnamed.MapFragmentConfig
import unnamed.MapMarker
import unnamed.MarkerInfoWindowAdapter
import unnamed.PolylinePattern
import unnamed.RefreshEvent
import unnamed.RoundCap
import unnamed.PlannerLeg
import unnamed.StopTime2
import unnamed.StopTripEvent
import unnamed.TrackerHomeDialogFragment
import unnamed.TraveledDistanceEvent
import unnamed.Trip3
import unnamed.Indication
import unnamed.UiHelper
import it.fenvivo.generic.R
import unnamed.VolumeChangeEvent
import unnamed.fromJson
import unnamed.toJson

class TripAssistantFragment : BaseFragment(), MapFragmentCallbacks, View.OnClickListener {

    /**
     * Handles the delayed message queued by onMapTouch, and any message it receives turns camera
     * following back on. Inside the lambda, this is the fragment, so it locks the same object as
     * onMapTouch and onLocationPosted. The constructor without a Looper binds the handler to the
     * Looper of the thread that creates the fragment.
     */
    val touchTimeoutHandler = Handler {
        synchronized(this) { followEnabled = true }
        true
    }

    /**
     * Itinerary-mode inputs, parsed in onCreate from JSON arguments; they stay null in stop mode.
     */
    private var itinerary: Itinerary? = null
    private var departure: SearchResult? = null
    private var destination: SearchResult? = null

    /**
     * Stop-mode inputs, parsed in onCreate; they stay null in itinerary mode.
     * onTrackerOptionsChanged and onMapReady dereference them with !! whenever isStopMode is true.
     */
    private var trip: Trip3? = null
    private var stopTimes: ArrayList<StopTime2>? = null

    /**
     * Set in onCreateOptionsMenu and hidden once a special-type indication arrives; the ?. call
     * allows for an indication that arrives before the menu exists.
     */
    private var trackerMenuItem: MenuItem? = null

    /**
     * Last indication received, or null; onOptionsItemSelected reads it to decide whether Home
     * ends the trip.
     */
    private var indication: Indication? = null

    /**
     * Set in onMapReady. Most drawing and camera calls go through ?. or a null check, so they do
     * nothing until then.
     */
    private var map: MapController? = null

    private var listener: TripAssistantFragment.FragmentInteractionListener? = null

    /**
     * Read once in onCreate from TalkBack state; when true, each indication's short text is also
     * shown as a toast.
     */
    private var showToasts: Boolean = false

    /**
     * Records whether bindService returned true, so onStart binds only when unbound and onStop
     * unbinds only a live binding.
     */
    private var serviceBound: Boolean = false

    /**
     * Set and cleared by serviceConnection.
     */
    private var assistantService: TripAssistantService? = null

    /**
     * Main-thread handler for the delayed padding update, the bounds-fit retry and the overlay
     * prompt.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Once true, onResume no longer schedules the overlay permission prompt; it is also persisted
     * through AppStorage.
     */
    private var overlayGranted = false

    /**
     * Chosen in onCreate by which argument set is present: true draws stop times, false draws the
     * itinerary.
     */
    private var isStopMode = false

    //true se la camera è già stata centrata su una posizione
    //per evitare che il ristretto venga centrato
    private var cameraCentered = false

    //Variabile per abilitare il movimento durante la navigazione
    @Volatile
    private var followEnabled = true

    /**
     * Receives the binding started by bindAssistantService; the cast requires the service to
     * return its LocalBinder.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            val binder = service as TripAssistantService.LocalBinder

            assistantService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            assistantService = null
        }
    }

    /**
     * The !! fails if this is called while the fragment has no view, before onCreateView or after
     * the view is destroyed.
     */
    override fun getRootLayout(): CoordinatorLayout
        = view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!

    /**
     * The host context must implement FragmentInteractionListener; attaching to any other context
     * throws.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)

        if (context is FragmentInteractionListener) {

            this.listener = context

        } else {

            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * The itinerary keys are checked first, so they win if both argument sets are present. If
     * neither set passes hasArguments, creation throws. Building the fragment through the
     * companion factories supplies one full set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        showToasts = UiHelper.isTalkBackEnabled((appContext)!!)

        // Restores whether the overlay settings screen was already opened in an earlier session.
        overlayGranted = AppStorage.getInstance().isOverlayWindowRequested

        if (hasArguments(KEY_ITINERARY, KEY_DEPARTURE, KEY_DESTINATION)) {

            val itinerary = arguments!!.getString(KEY_ITINERARY)!!
            val departure = arguments!!.getString(KEY_DEPARTURE)!!
            val destination = arguments!!.getString(KEY_DESTINATION)!!

            // These strings come from toJson in newItineraryInstance and are parsed back into the
            // same types.
            this.itinerary = fromJson(itinerary, Itinerary::class.java)
            this.departure = fromJson(departure, SearchResult::class.java)
            this.destination = fromJson(destination, SearchResult::class.java)

            isStopMode = false

        } else if (hasArguments(KEY_DEPARTURE_STOP_ID, KEY_STOP_TIMES, KEY_TRIP)) {

            val stopTimes = arguments!!.getString(KEY_STOP_TIMES)
            val trip = arguments!!.getString(KEY_TRIP)

            this.trip = GsonWrapper.getOrCreateGson().fromJson(trip, Trip3::class.java)
            // A type token is needed because a plain class literal loses the StopTime2 element
            // type to erasure.
            this.stopTimes = GsonWrapper.getOrCreateGson().fromJson<ArrayList<StopTime2>>(stopTimes,
                    StopTimesTypeToken().type) as ArrayList<StopTime2>?

            arguments!!.getString(KEY_DEPARTURE_STOP_ID)

            isStopMode = true

        } else
            throw RuntimeException("Missing parameters")
    }

    /**
     * 477 is the request code that openOverlaySettings passes. Returning from that screen marks
     * the overlay as requested, both here and in storage, so onResume stops prompting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 477) {

            overlayGranted = true
            AppStorage.getInstance().setOverlayWindowRequested(true)
        }
    }

    /**
     * Received only while registered between onResume and onPause; it ends the trip the same way
     * the finish button does.
     */
    @Subscribe
    fun onAssistantServiceClosed(event: StopTripEvent) {

        stopTripAndFinish()
    }

    /**
     * Dispatches clicks from the views wired in onCreateView by their id; a null view is ignored.
     */
    override fun onClick(v: View?) {

        val id = v?.id

        id?.let {

            when (id) {

                R.id.actionFab -> {
                }

                R.id.changeBusButton -> {

                    // Shows TrackerHomeDialogFragment through this fragment's manager; the !!
                    // requires the fragment to be attached.
                    val dialog = TrackerHomeDialogFragment.newInstance(null, true)
                    dialog.show(fragmentManager!!, "TrackerHomeDialogFragment")
                }

                R.id.volume -> {

                    // Flips the stored volume flag, sets the FAB icon from the new value rather
                    // than reading storage again, and posts VolumeChangeEvent for other
                    // subscribers.
                    val currentVolumeValue = AppStorage.getInstance().isAssistantVolumeOn

                    AppStorage.getInstance().setAssistantVolumOn(!currentVolumeValue)

                    updateFabIcon(!currentVolumeValue)

                    EventBus.getDefault().post(VolumeChangeEvent())
                }

                R.id.finishButton -> stopTripAndFinish()

                R.id.primaryActionButton -> view?.findViewById<SwitchCompat>(R.id.optionsSwitch)!!.isChecked

                R.id.secondaryActionButton -> view?.findViewById<SwitchCompat>(R.id.optionsSwitch)!!.isChecked

                R.id.optionsSwitch -> view?.findViewById<SwitchCompat>(R.id.optionsSwitch)!!.isChecked
            }
        }
    }

    /**
     * Clears the host's items first so only this fragment's menu shows, and keeps the stop-trip
     * item so onIndication can hide it later.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        menu.clear()

        inflater.inflate(R.menu.menu_trip_assistant, menu)

        trackerMenuItem = menu.findItem(R.id.menu_stop_trip)
    }

    /**
     * Builds the layout, collects the known points for a provisional camera center, adds the map
     * child fragment unless TalkBack is on, and sets the controls for the mode.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_trip_assistant, container, false)

        val instructionsContainer = view.findViewById<LinearLayout>(R.id.instructionsContainer)
        instructionsContainer?.visibility = View.GONE

        val boundsBuilder = LatLngBounds.builder()

        // Stop mode centers on the stop coordinates. Stop times without a stop, or stops missing
        // lat or lon, add nothing.
        if (isStopMode) {

            run {
                stopTimes?.forEach {

                    it.stop?.let {

                        if (it.lat != null && it.lon != null) {

                            boundsBuilder.include(LatLng(it.lat!!, it.lon!!))
                        }
                    }
                }
            }

        } else {

            // Itinerary mode uses only the departure and destination positions for the provisional
            // center.
            this.departure?.let { boundsBuilder.include(it.position) }
            this.destination?.let { boundsBuilder.include(it.position) }
        }

        // With TalkBack on, no map fragment is added, so onMapReady never runs and map stays null.
        // Every map call then does nothing.
        if (map == null && !UiHelper.isTalkBackEnabled((appContext)!!)) {

            // Starts centered on the center of the collected bounds; the real fit happens in
            // onMapReady. With no point collected the bounds can't be built, and the map keeps its own start.
            val center = try { boundsBuilder.build().center } catch (e: IllegalStateException) { null }
            val f = BottomSheetFragment.newInstance(MapFragmentConfig()
                    .zoom(center?.let { CameraPosition.fromLatLngZoom(it, 18f) })
                    .enableMyLocation(false))

            // Makes this fragment the child map fragment's MapFragmentCallbacks.
            f.setCallbacks(this)

            // replace rather than add, so a recreated view doesn't stack a second map fragment in
            // mapContainer.
            this.childFragmentManager
                    .beginTransaction()
                    .replace(R.id.mapContainer, f)
                    .commit()
        }

        // Fixed assistant layout: the header is hidden, the indication card is shown and the
        // action FAB is hidden.
        view.findViewById<ConstraintLayout>(R.id.headerLayout).visibility = View.GONE
        view.findViewById<CardView>(R.id.indicationCard).visibility = View.VISIBLE
        view.findViewById<FloatingActionButton>(R.id.actionFab).hide()

        // Moves mapButtons so it is anchored to the parent's right edge and just above
        // bottomControls. This overrides the inflated constraints for the root.
        val constraintSet = ConstraintSet()
        constraintSet.clone(view.findViewById<ConstraintLayout>(R.id.constraintRoot))
        constraintSet.connect(R.id.mapButtons, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.connect(R.id.mapButtons, ConstraintSet.BOTTOM, R.id.bottomControls, ConstraintSet.TOP)
        constraintSet.applyTo(view.findViewById<ConstraintLayout>(R.id.constraintRoot))

        // A TextView's marquee scrolling runs only while it is selected, so both route texts are
        // selected up front.
        view.findViewById<AppCompatTextView>(R.id.routeNameText).isSelected = true
        view.findViewById<AppCompatTextView>(R.id.routeIdText).isSelected = true

        // finishButton stays hidden until a special-type indication arrives; stopModeButton is
        // shown only in stop mode.
        view.findViewById<AppCompatButton>(R.id.stopModeButton).visibility = View.GONE
        view.findViewById<AppCompatButton>(R.id.finishButton).visibility = View.GONE

        if (isStopMode) {

            view.findViewById<AppCompatButton>(R.id.stopModeButton).visibility = View.VISIBLE
        }

        // Every listener is this fragment, and onClick tells the views apart by id.
        view.findViewById<FloatingActionButton>(R.id.volume).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.finishButton).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.primaryActionButton).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.secondaryActionButton).setOnClickListener(this)
        view.findViewById<SwitchCompat>(R.id.optionsSwitch).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.stopModeButton).setOnClickListener(this)
        view.findViewById<FloatingActionButton>(R.id.actionFab).setOnClickListener(this)

        return view
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The subscription is sticky, so registerEventBus in onResume redelivers the latest Indication
     * posted earlier. A null indication clears the stored value and leaves the views unchanged.
     */
    @Subscribe(sticky = true)
    fun onIndication(indication: Indication?) {

        this.indication = indication

        if (indication != null) {

            view?.findViewById<AppCompatTextView>(R.id.indicationText)!!.text = indication.longText

            view?.findViewById<AppCompatTextView>(R.id.indicationTextExpanded)!!.text = indication.longText

            if (showToasts)
                Toast.makeText(attachedContext!!, indication.shortText, Toast.LENGTH_SHORT).show()

            // Any of the three status flags shows statusLayout in place of indicationLayout. A
            // special-type indication hides both panels and stops the assistant service. Anything
            // else shows indicationLayout.
            if (indication.isStatusFive || indication.isStatusTen || indication.isStatusFifteen) {

                view?.findViewById<ConstraintLayout>(R.id.statusLayout)!!.visibility = View.VISIBLE
                view?.findViewById<ConstraintLayout>(R.id.indicationLayout)!!.visibility = View.GONE

            } else if (indication.isSpecialType()) {

                view?.findViewById<ConstraintLayout>(R.id.statusLayout)!!.visibility = View.GONE
                view?.findViewById<ConstraintLayout>(R.id.indicationLayout)!!.visibility = View.GONE

                // Only the service stops here. The activity stays open until the finish button,
                // Home or the menu item ends it.
                TripAssistantService.stop(appContext!!)

            } else {

                view?.findViewById<ConstraintLayout>(R.id.statusLayout)!!.visibility = View.GONE
                view?.findViewById<ConstraintLayout>(R.id.indicationLayout)!!.visibility = View.VISIBLE
            }

            // The 300 ms delay lets the visibility changes above lay out before updateMapPadding
            // measures the card's y.
            handler.postDelayed({ updateMapPadding() }, 300)

            // A special-type indication also shows the finish button and hides the stop-trip menu
            // item, since the service was already stopped above.
            if (indication.isSpecialType()) {

                view?.findViewById<AppCompatButton>(R.id.finishButton)!!.visibility = View.VISIBLE
                trackerMenuItem?.isVisible = false
            }

            // The header updates only when some leg is active, with firstLeg preferred over
            // secondLeg. For example, with no headsign and agency name A, the route name becomes
            // line_of_agency_format filled with A.
            if (indication.legs?.any { it.active } == true) {

                var currentLeg = indication.firstLeg

                if (currentLeg == null)
                    currentLeg = indication.secondLeg

                view?.findViewById<AppCompatTextView>(R.id.routeNameText)?.text = currentLeg?.headsign
                        ?: appContext?.getString(R.string.line_of_agency_format, currentLeg?.agencyName)

                view?.findViewById<AppCompatTextView>(R.id.routeIdText)?.text = currentLeg?.shortName

                view?.findViewById<LineVehicleView>(R.id.lineVehicle)?.setLineText(
                        currentLeg?.agencyName, currentLeg?.headsign)
            }
        }
    }

    /**
     * The first fix with a map present animates to zoom 16 and sets cameraCentered. Each later fix
     * snaps the camera to zoom 18 unless a recent touch cleared followEnabled. While map is null,
     * cameraCentered stays false, so the first animated centering waits for a fix that arrives
     * after onMapReady.
     */
    @Subscribe
    fun onLocationPosted(locationEvent: LocationWrapper) {

        onLocationChanged(locationEvent.data)

        // Locks the fragment, the same monitor used by onMapTouch, touchTimeoutHandler, fitBounds
        // and GlobalLayoutListener.
        synchronized(this) {
            if (cameraCentered) {
                synchronized(this) {
                    if (followEnabled)
                        map?.moveCamera(CameraUpdates.newLatLngZoom(GeoUtils.toLatLng(locationEvent.data), 18f))
                }
            } else {
                if (map != null) {
                    map!!.animateCamera(CameraUpdates.newLatLngZoom(GeoUtils.toLatLng(locationEvent.data), 16f))
                    cameraCentered = true
                }
            }
        }
    }

    /**
     * Redraws for the current mode on RefreshEvent; the !! relies on onCreate having filled that
     * mode's data.
     */
    @Subscribe
    fun onTrackerOptionsChanged(event: RefreshEvent) {

        if (isStopMode)
            drawRoute(stopTimes!!)
        else
            drawItinerary(itinerary!!)
    }

    @Subscribe
    fun onTraveledDistanceChanged(event: TraveledDistanceEvent) {
    }

    /**
     * Home ends the trip only after a special-type indication; otherwise it falls through to the
     * default handling. The stop-trip item asks for confirmation, but only while the fragment is
     * added and started, and the confirm button calls onStopConfirmed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> if (indication?.isSpecialType() == true) {

                stopTripAndFinish()

                return true
            }
            R.id.menu_stop_trip -> if (isAddedAndStarted) {

                UiHelper.showTwoButtonResDialog(
                        attachedContext!!,
                        R.string.stop_trip_dialog_title,
                        R.string.stop_trip_dialog_message,
                        false,
                        { dialog, which -> onStopConfirmed(dialog, which) },
                        null
                )
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregistering here means no events arrive while the fragment is paused.
     */
    override fun onPause() {

        unregisterEventBus()

        super.onPause()
    }

    /**
     * Registers for events after the base resume, which also delivers any sticky Indication. The
     * SDK check comes before canDrawOverlays, which exists only from API 23, and && short-circuits
     * it. When overlays were never requested, TalkBack is off and the permission is missing, the
     * prompt is scheduled 3 s later.
     */
    override fun onResume() {

        super.onResume()

        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.title_trip_assistant)

        registerEventBus()

        val allowToCheckOverlayPermission = !overlayGranted && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1

        if (allowToCheckOverlayPermission && !Settings.canDrawOverlays(appContext!!) &&
                !UiHelper.isTalkBackEnabled((appContext)!!)) {

            handler.postDelayed({ showOverlayPermissionDialog() }, 3000)
        }
    }

    /**
     * Binds once per start; onStop releases the binding.
     */
    override fun onStart() {
        super.onStart()

        if (!serviceBound)
            bindAssistantService()
    }

    override fun onStop() {

        if (serviceBound)
            unbindAssistantService()

        super.onStop()
    }

    /**
     * Hides the volume FAB under TalkBack and otherwise shows it. It sets the FAB icon from the
     * stored flag and adds a layout listener that applies map padding once sizes are known.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (UiHelper.isTalkBackEnabled((appContext)!!)) {

            this.view?.findViewById<FloatingActionButton>(R.id.volume)!!.hide()

        } else {

            this.view?.findViewById<FloatingActionButton>(R.id.volume)!!.show()
        }

        updateFabIcon(null)

        view.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(view, this))
    }

    /**
     * Flags 0 means no BIND_AUTO_CREATE, so the binding connects only to a service that is already
     * running. serviceBound is false when there is no context or when bindService returns false.
     */
    fun bindAssistantService() {

        serviceBound = attachedContext?.bindService(Intent(attachedContext!!,
                TripAssistantService::class.java), serviceConnection, 0) == true
    }

    override fun cancelPendingWork() {
    }

    /**
     * Draws one polyline through the stops that have coordinates, in list order. A non-empty trip
     * route color is used as a hex string prefixed with '#', and anything else falls back to
     * route_default. For example, route color FF0000 becomes parseColor("#FF0000"); a malformed
     * string makes parseColor throw.
     */
    private fun drawStopTimes(stopTimes: ArrayList<StopTime2>) {

        val points = ArrayList<LatLng>(stopTimes.size)

        for (stopTime in stopTimes) {
            val stop = stopTime.stop ?: continue
            if (stop.lat != null && stop.lon != null)
                points.add(LatLng(stop.lat!!, stop.lon!!))
        }

        var lineColor: Int

        val firstLeg = trip?.route

        val routeColor = firstLeg?.color

        lineColor = if (trip != null && firstLeg != null &&
                routeColor != null && routeColor.isNotEmpty())
            Color.parseColor("#$routeColor")
        else
            ColorLoader.getColor((appContext)!!, R.color.route_default)

        // Same styling as transit legs in drawRouteLeg: width 20, the dashed joint type and round
        // caps.
        map?.addPolyline(PolylineOptions()
                .addAll(points)
                .color(lineColor)
                .width(20f)
                .jointType(PolylinePattern.dashed())
                .startCap(RoundCap())
                .endCap(RoundCap()))
    }

    fun drawItinerary(itinerary: Itinerary) {
    }

    override fun shouldCheckAppStatus(): Boolean {

        return false
    }

    /**
     * Bottom padding is the map container's height minus the indication card's y, which keeps the
     * camera focus above the card. Top padding is the action bar height, or 0. For example, a 1600
     * px container and a card at y 1200 give 400 px bottom padding. Any exception, such as a
     * missing view, is logged and the padding left as it was.
     */
    fun updateMapPadding() {

        try {

            val padding = view?.findViewById<FrameLayout>(R.id.mapContainer)!!.height
            val indicationHeight = view?.findViewById<CardView>(R.id.indicationCard)!!.y
            val cameraPaddingBottom = padding - indicationHeight

            if (map != null) {

                map!!.setPadding(0, actionBar?.height ?: 0, 0, cameraPaddingBottom.toInt())
            }
        } catch (exc: Exception) {

            Logger.logException(exc)
        }
    }

    private fun drawRoute(stopTimes: List<StopTime2>) {
    }

    /**
     * For non-walk legs, adds a default pin, anchored at its bottom center, at the leg's start and
     * at its end, each tagged with its from or to object. The !! calls require both places to have
     * coordinates and map to be set.
     */
    private fun drawLegMarkers(leg: PlannerLeg) {

        if (leg.isNotWalk) {

            map?.addMarker(MarkerOptions().anchor(0.5f, 1f).position(LatLng(leg.from!!.lat!!,
                    leg.from!!.lon!!)).icon(
                    BitmapDescriptorHelper.fromResource(BitmapDescriptorHelper.defaultMarkerResource()
                    )
            ).title(leg.from!!.name))!!.setTag(leg.from!!)

            map?.addMarker(MarkerOptions().anchor(0.5f, 1f).position(LatLng(leg.to!!.lat!!,
                    leg.to!!.lon!!)).icon(
                    BitmapDescriptorHelper.fromResource(BitmapDescriptorHelper.defaultMarkerResource()
                    )
            ).title(leg.to!!.name))!!.setTag(leg.to!!)

        }
    }

    /**
     * Draws the decoded leg geometry. Transit legs use their route color at width 20 with round
     * caps; walking legs use a dark grey line at width 40 with a Dot pattern.
     */
    private fun drawRouteLeg(leg: PlannerLeg) {

        //Decodifica del poligono
        val decodedPoints: List<LatLng?>?

        decodedPoints = GeoUtils.decodePolyline(leg.legGeometry!!.points!!)

        if (leg.isNotWalk) {

            //Colore da stringa esadecimale a colore
            val legColor: Int

            // A missing or empty routeColor falls back to route_default; otherwise the hex string
            // gets a '#' prefix so parseColor accepts it.
            if (leg.routeColor == null || leg.routeColor!!.isEmpty()) {

                legColor = ColorLoader.getColor((appContext)!!, R.color.route_default)

            } else
                legColor = Color.parseColor("#" + leg.routeColor!!)

            map?.addPolyline(PolylineOptions()
                    .addAll(decodedPoints!!)
                    .color(legColor)
                    .width(20f)
                    .jointType(PolylinePattern.dashed())
                    .startCap(RoundCap())
                    .endCap(RoundCap()))
        } else {

            val dots = listOf(Dot())

            map?.addPolyline(PolylineOptions()
                    .addAll(decodedPoints!!)
                    .color(Color.DKGRAY)
                    .width(40f)
                    .jointType(PolylinePattern.dashed())
                    .pattern(dots.toList()))
        }
    }

    private fun handleMarkerClick(marker: MapMarker): Boolean {
        return false
    }

    private fun handleMapLongClick(point: LatLng) {
    }

    /**
     * Renders a blank square view of assistant_stop_marker_size over the stop background drawable
     * into a bitmap; the blank view only sets the icon's size.
     */
    private fun createStopIcon(): Bitmap {

        val iconFactory = IconGenerator(appContext!!)
        iconFactory.setBackground(DrawableLoader.getDrawable((appContext)!!, R.drawable.bg_marker_assistant_stop))

        val size = resources.getDimensionPixelSize(R.dimen.assistant_stop_marker_size)

        val blankView = View(appContext!!)
        blankView.layoutParams = ViewGroup.LayoutParams(size, size)

        iconFactory.setContentView(blankView)

        return iconFactory.makeIcon()
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {
    }

    override fun getScreenName(): String {

        return "Assistente_di_viaggio"
    }

    override fun getMapReadyCallback(): OnMapReadyCallback {

        return MapCallbackFactory.create(this)
    }

    /**
     * Stores the controller and configures its UI. It then wires padding, touch interception and
     * click listeners, and draws the mode's content while collecting bounds. Finally it fits the
     * camera to those bounds, unless a location fix has already centered it.
     */
    override fun onMapReady(map: MapController?) {
        this.map = map

        map?.uiSettings?.setCompassEnabled(false)
        this.map?.uiSettings?.setMyLocationButtonEnabled(true)
        this.map?.uiSettings?.setZoomControlsEnabled(true)
        this.map?.uiSettings?.setMapToolbarEnabled(false)
        // Pinch zoom is off. The zoom buttons are turned off below when location permission
        // enables the my-location layer.
        this.map?.uiSettings?.setZoomGesturesEnabled(false)

        this.map?.setBuildingsEnabled(false)

        this.map?.setCallbacks(this)

        this.map?.setInfoWindowAdapter(MarkerInfoWindowAdapter(appContext!!))

        // Padding is applied here because an earlier layout pass found map null and left the
        // padding unset.
        synchronized(this) { updateMapPadding() }

        // Touches on the interceptor layout go to onMapTouch, which pauses camera following.
        view?.findViewById<MapInterceptorLayout>(R.id.mapInterceptor)?.setOnInterceptedTouchEvent(::onMapTouch)

        this.map?.setOnMarkerClickListener { p0 -> handleMarkerClick(p0) }

        this.map?.setOnMapLongClickListener { p0 -> handleMapLongClick(p0) }

        if (hasLocationPermission()) {

            this.map?.setMyLocationEnabled(true)

            this.map?.uiSettings?.setZoomControlsEnabled(false)
        }

        val boundsBuilder = LatLngBounds.builder()

        // Stop mode adds one center-anchored marker per stop with coordinates, tagged with its
        // stop, and includes each stop in the bounds.
        if (isStopMode) {

            stopTimes!!.forEach {

                it.stop?.let {

                    if (it.lat != null && it.lon != null) {

                        // A new bitmap is built for every stop here, while the itinerary branch
                        // builds one per leg.
                        val icon = createStopIcon()

                        val point = LatLng(it.lat!!, it.lon!!)

                        boundsBuilder.include(point)

                        this.map?.addMarker(MarkerOptions().anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorHelper.fromBitmap(icon))
                                .position(point)
                                .title(it.name))?.setTag(it)
                    }
                }
            }

            drawRoute(stopTimes!!)
            drawStopTimes(stopTimes!!)

        } else {

            this.departure?.let { boundsBuilder.include(it.position) }

            this.destination?.let { boundsBuilder.include(it.position) }

            // Endpoint markers are skipped when the search result is the user's own position.
            // Departure gets a round endpoint icon anchored at its center, and destination a
            // default pin anchored at its bottom.
            if (!departure!!.isMyPosition) {

                val iconFactory = IconGenerator(appContext!!)
                iconFactory.setBackground(DrawableLoader.getDrawable((appContext)!!, R.drawable.bg_marker_endpoint))
                val iconSize = resources.getDimensionPixelSize(R.dimen.endpoint_marker_size)

                val blankView = View(appContext!!)
                blankView.layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
                iconFactory.setContentView(blankView)

                this.map?.addMarker(MarkerOptions().anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorHelper.fromBitmap(iconFactory.makeIcon()))
                        .position(departure!!.position!!)
                        .title(departure!!.primaryText))
            }

            if (!destination!!.isMyPosition) {

                this.map?.addMarker(MarkerOptions().anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorHelper.defaultMarker())
                        .position(destination!!.position!!)
                        .title(destination!!.primaryText))
            }

            // Each leg draws its line and end pins, then marks intermediate stops: indices 0 and
            // size-1 are skipped. For example, 5 stop times give markers for indices 1, 2 and 3
            // only. Those intermediate stops also widen the bounds.
            itinerary!!.legs?.forEach {
                drawRouteLeg(it)

                drawLegMarkers(it)

                if (!it.stopTimes.isNullOrEmpty()) {

                    val icon = createStopIcon()

                    val size = it.stopTimes?.size ?: 0

                    if (size > 0) {

                        var i = 0

                        // Visits indices 0 to size-1 and breaks once i reaches size; size is at
                        // least 1 here.
                        while (true) {

                            if (i != 0 && i != size - 1) {

                                val stopTime = it.stopTimes!![i]

                                stopTime.stop?.let {

                                    if (it.lat != null && it.lon != null) {

                                        val point = LatLng(it.lat!!, it.lon!!)

                                        boundsBuilder.include(point)

                                        this.map?.addMarker(MarkerOptions().anchor(0.5f, 0.5f)
                                                .icon(BitmapDescriptorHelper.fromBitmap(icon))
                                                .position(point)
                                                .title(it.name))?.setTag(it)
                                    }
                                }
                            }

                            i++

                            if (i >= size)
                                break
                        }
                    }
                }
            }

            drawItinerary(itinerary!!)
        }

        // With no point collected, build throws, and the method returns without moving the camera.
        val bounds = try { boundsBuilder.build() } catch (e: IllegalStateException) { return }

        fitBounds(bounds)
    }

    /**
     * Animates to the bounds with 50 px padding, only while no location fix has centered the
     * camera. If the call throws, it logs and retries 500 ms later. This repeats until a call
     * succeeds or cameraCentered becomes true.
     */
    private fun fitBounds(bounds: LatLngBounds) {
        try {
            synchronized(this) {
                if (!cameraCentered)
                    map?.animateCamera(CameraUpdates.newLatLngBounds(bounds, 50))
            }
        } catch (e: Exception) {

            Logger.logException(e)
            handler.postDelayed({ fitBoundsRetry(bounds) }, 500)
        }
    }

    private fun fitBoundsRetry(bounds: LatLngBounds) {
        fitBounds(bounds)
    }

    /**
     * Each touch turns following off and restarts the 5 s timer. removeMessages drops the pending
     * timeout, so following resumes 5 s after the last touch.
     */
    private fun onMapTouch(view: View, ev: MotionEvent): Boolean {

        synchronized(this) { followEnabled = false }

        touchTimeoutHandler.removeMessages(TOUCH_PAN_TIMEOUT_CODE)

        touchTimeoutHandler.sendEmptyMessageDelayed(TOUCH_PAN_TIMEOUT_CODE, TOUCH_PAN_TIMEOUT_MILLIS)

        return true
    }

    private fun onStopConfirmed(dialog: DialogInterface, which: Int) {

        stopTripAndFinish()
    }

    /**
     * Stops the service with an explicit intent, then closes the activity; from API 21 the task is
     * also removed from recents.
     */
    fun stopTripAndFinish() {

        lifecycleActivity?.stopService(Intent(appContext!!, TripAssistantService::class.java))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            lifecycleActivity?.finishAndRemoveTask()
        else
            lifecycleActivity?.finish()
    }

    /**
     * Runs 3 s after onResume through the handler, so the isAdded check skips the prompt if the
     * fragment is no longer added.
     */
    fun showOverlayPermissionDialog() {

        if (isAdded) {

            UiHelper.showTwoButtonResDialog(
                    attachedContext!!,
                    it.fenvivo.generic.R.string.app_name,
                    R.string.overlay_permission_prompt,
                    false,
                    { dialog, _ -> openOverlaySettings(dialog) },
                    null
            )
        }
    }

    /**
     * Opens the system overlay permission screen for this package, and the result returns to
     * onActivityResult under 477. Nothing starts unless the fragment is added and started.
     */
    fun openOverlaySettings(dialog: DialogInterface) {

        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + lifecycleActivity?.packageName))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        if (isAddedAndStarted) {

            startActivityForResult(intent, 477)

            Toast.makeText(attachedContext!!, R.string.overlay_permission_toast,
                    Toast.LENGTH_LONG).show()
        }
    }

    /**
     * onAttach requires the host context to implement this interface; it declares no methods.
     */
    interface FragmentInteractionListener

    /**
     * Null means read the stored volume flag; the FAB then shows the volume-on or volume-off icon
     * to match.
     */
    fun updateFabIcon(isVolumeOn: Boolean?) {

        var volumeOn = isVolumeOn

        if (volumeOn == null) {

            volumeOn = AppStorage.getInstance().isAssistantVolumeOn
        }

        if (volumeOn!!) {

            (view?.findViewById<FloatingActionButton>(R.id.volume))!!
                    .setImageDrawable(DrawableLoader.getDrawable((attachedContext)!!, R.drawable.ic_volume_on))

        } else {

            (view?.findViewById<FloatingActionButton>(R.id.volume))!!
                    .setImageDrawable(DrawableLoader.getDrawable((attachedContext)!!, R.drawable.ic_volume_off))
        }
    }

    /**
     * Safe to call twice: the flag check keeps unbindService from running on a binding already
     * released.
     */
    fun unbindAssistantService() {
        if (serviceBound) {

            attachedContext?.unbindService(serviceConnection)

            serviceBound = false
        }
    }

    /**
     * Exceptions from EventBus are logged rather than thrown.
     */
    fun unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    /**
     * Exceptions from EventBus, such as a second registration, are logged rather than thrown.
     */
    fun registerEventBus() {
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    /**
     * The argument keys are shared by the factories and onCreate, and both factories store models
     * as JSON strings.
     */
    companion object {

        /**
         * How long after the last map touch camera following resumes.
         */
        private val TOUCH_PAN_TIMEOUT_MILLIS = 5000L

        /**
         * Message code that onMapTouch queues and removes on touchTimeoutHandler.
         */
        private val TOUCH_PAN_TIMEOUT_CODE = 123

        private val KEY_ITINERARY = "key_itinerary"

        private val KEY_DEPARTURE_STOP_ID = "key_departure_stop_id"
        private val KEY_DEPARTURE = "key_departure"
        private val KEY_DESTINATION = "key_destination"

        private val KEY_STOP_TIMES = "key_stop_times"
        private val KEY_TRIP = "key_trip"

        /**
         * Itinerary mode: all three values are serialized with toJson, and onCreate needs all
         * three keys.
         */
        fun newItineraryInstance(itinerary: Itinerary, departure: SearchResult, destination: SearchResult): Fragment {

            val args = Bundle()

            args.putString(KEY_ITINERARY, toJson(itinerary))
            args.putString(KEY_DEPARTURE, toJson(departure))
            args.putString(KEY_DESTINATION, toJson(destination))

            return TripAssistantFragment().withArguments(args)
        }

        /**
         * Stop-times mode: stop times and trip are serialized with the shared Gson instance, and
         * the departure stop id is stored as given.
         */
        fun newStopTimesInstance(departureStopId: String, trip: Trip3, stopTimes: ArrayList<StopTime2>): Fragment {

            val args = Bundle()

            args.putString(KEY_DEPARTURE_STOP_ID, departureStopId)
            args.putString(KEY_STOP_TIMES, GsonWrapper.getOrCreateGson().toJson(stopTimes))
            args.putString(KEY_TRIP, GsonWrapper.getOrCreateGson().toJson(trip))

            return TripAssistantFragment().withArguments(args)
        }
    }
}
