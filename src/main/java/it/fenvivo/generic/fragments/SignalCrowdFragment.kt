/*
 * Shows a planned itinerary's summary (endpoints, departure date, duration, legs and an optional
 * crowding notice) and lets the user confirm a crowding signal for it. The itinerary, both
 * endpoints and the departure time arrive as fragment arguments; onCreate decodes them and
 * onViewCreated renders them, also composing one spoken description of the whole summary. When an
 * endpoint is the user's own position, onResume and the confirm button first start a
 * reverse-geocoding task. Its result replaces that endpoint and, once confirm has been pressed,
 * chains into a new-itinerary request or an update of an existing itinerary id. Results come back
 * through onTaskFinished by tag, and a successful submission stores a Trip in AppStorage and
 * notifies the host activity through SignalCrowdFragmentListener.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.ReverseGeocodingResponse
import it.fenvivo.generic.views.BusIndicationView
import it.fenvivo.generic.views.IndicationView
import it.fenvivo.generic.views.WalkIndicationView
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Future
import kotlin.ExperimentalStdlibApi
import org.xms.g.maps.model.LatLng
import unnamed.AppStorage
import unnamed.ColorMode
import unnamed.ColorResolver
import unnamed.ColorUtils
import unnamed.DateUtils
import unnamed.Itinerary
import unnamed.ItineraryRequest
import unnamed.PlannerLeg
import unnamed.ResourceUtils
import unnamed.ReverseGeocodingRequest
import unnamed.RouteRequest2
import unnamed.TimeFormatter
import unnamed.Tooltip
import unnamed.Trip
import unnamed.UiHelper
import unnamed.ViewUtils
import unnamed.fromJson

/**
 * Implements View.OnClickListener only for the confirm button, which onViewCreated registers with
 * this fragment as its listener.
 */
class SignalCrowdFragment : BaseFragment(),
        View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so results arriving after detach reach no host; the
     * handlers call it with ?. for that reason.
     */
    private var listener: SignalCrowdFragmentListener? = null

    /**
     * One future per kind of background request; each request method first passes the previous
     * future of its kind to cancelFuture, so at most one task of each kind is tracked.
     */
    private var routeFuture: Future<*>? = null
    private var updateFuture: Future<*>? = null
    private var locationFuture: Future<*>? = null
    /**
     * Assigned in onCreate from the arguments and read by every later callback, so none of them
     * may run before onCreate.
     */
    private lateinit var itinerary: Itinerary
    private lateinit var start: SearchResult
    private lateinit var end: SearchResult
    private lateinit var departureTime: Calendar
    /**
     * Becomes true only when confirm is pressed, and then lets a later reverse-geocoding success
     * go straight on to submitItinerary.
     */
    private var refreshRequested: Boolean = false
    /**
     * Non-null only when newInstance received a non-empty id; it decides between an update and a
     * new itinerary request.
     */
    private var itineraryIdToUpdate: String? = null
    /**
     * Holds the tooltip currently shown, so a second tap on the info button closes it before
     * opening another.
     */
    private var tooltip: Tooltip? = null

    /**
     * The host activity must implement this; it is told once a signal has been sent successfully.
     */
    interface SignalCrowdFragmentListener {
        fun onSignalSent()
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener, because
     * the success handlers depend on it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SignalCrowdFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSignalCrowdFragmentInteractionListener!")
        }
    }

    /**
     * Decodes the JSON arguments into the lateinit fields; the three JSON strings and the Calendar
     * are required, and any missing one makes this throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (hasArguments(KEY_START, KEY_END, KEY_ITINERARY, KEY_DEPARTURE_TIME)) {
            val itineraryJSON = requireArguments().getString(KEY_ITINERARY)!!
            itinerary = fromJson(itineraryJSON, Itinerary::class.java)
            val startJSON = requireArguments().getString(KEY_START)!!
            val endJSON = requireArguments().getString(KEY_END)!!
            start = fromJson(startJSON, SearchResult::class.java)
            end = fromJson(endJSON, SearchResult::class.java)
            departureTime = requireArguments().getSerializable(KEY_DEPARTURE_TIME) as Calendar
            // Optional: this key is absent unless newInstance got a non-empty id, so the field
            // stays null in that case.
            itineraryIdToUpdate = requireArguments().getString(KEY_ITINERARY_ID_TO_UPDATE)
        } else {
            throw RuntimeException("Missing parameters!!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_signal_crowd, container, false)
    }

    /**
     * Fills every label from the decoded arguments, adds one indication view per leg, shows or
     * hides the crowding notice, and builds the text that screen readers announce for the summary.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gathers the spoken summary: duration, each leg separated by the point string, then the
        // next-departure and departure/arrival lines in lower case.
        val cachedInfoBuilder = StringBuilder()
        // An endpoint flagged as the user's position is shown with the generic label instead of
        // its own text until reverse geocoding replaces it.
        val departure = if (start.isMyPosition) getString(R.string.my_position) else start.primaryText
        view.findViewById<AppCompatTextView>(R.id.departure).text = departure
        view.findViewById<AppCompatTextView>(R.id.departure).contentDescription = getString(R.string.departure_from) + " " + departure

        val destination = if (end.isMyPosition) getString(R.string.my_position) else end.primaryText
        view.findViewById<AppCompatTextView>(R.id.destination).text = destination
        view.findViewById<AppCompatTextView>(R.id.destination).contentDescription = getString(R.string.arrival_to) + " " + destination
        val pattern  = "HH:mm dd/MM/yyyy"
        val formattedDepartureTime = DateUtils.formatDate(departureTime.time, pattern)
        view.findViewById<AppCompatTextView>(R.id.departure_time).text = formattedDepartureTime
        view.findViewById<AppCompatTextView>(R.id.departure_time).contentDescription = getString(R.string.departure_time) + " " + formattedDepartureTime
        var duration = ""
        var durationLabel = getString(R.string.min)
        // the itinerary duration is in seconds: from one minute up it is shown in minutes, rounded
        val totalTimeSeconds = itinerary.duration ?: 0
        if (totalTimeSeconds >= 60) {
            val totalTimeMinutes = totalTimeSeconds / 60
            // Worked examples: 155 s gives 2 min with remainder 35, so "3"; 150 s has remainder
            // 30, which is not above 30, so "2"; 45 s stays "45" with the seconds label.
            if (totalTimeSeconds % 60 > 30) {
                duration = "${(totalTimeMinutes + 1)}"
            } else {
                duration = "$totalTimeMinutes"
            }
        } else {
            duration = "$totalTimeSeconds"
            durationLabel = getString(R.string.sec)
        }
        view.findViewById<AppCompatTextView>(R.id.duration).text = duration
        // A value of three or more characters, such as "120" minutes, is drawn at 16 instead of 24
        // so it fits the badge.
        if (duration.length > 2) {
            view.findViewById<AppCompatTextView>(R.id.duration).textSize = 16f
        } else {
            view.findViewById<AppCompatTextView>(R.id.duration).textSize = 24f
        }
        view.findViewById<AppCompatTextView>(R.id.duration_suffix).text = durationLabel
        // Both startTime and endTime are forced non-null here, so an itinerary without them throws
        // while the view is built.
        val timeText = getString(R.string.departure_arrival_time, TimeFormatter.formatTime(itinerary.startTime!!), TimeFormatter.formatTime(itinerary.endTime!!))
        view.findViewById<AppCompatTextView>(R.id.departure_arrival_time).text = timeText
        cachedInfoBuilder.append("\n").append(duration).append(" ").append(durationLabel)
        val busIndicationContainer = view.findViewById<LinearLayout>(R.id.bus_indication_container)
        val legs = itinerary.legs
        if (legs != null) {
            // Only the first non-walking leg fills the next departure line; later transit legs
            // skip it once this flag is false.
            var shouldDisplayTime = true
            for (i in legs.indices) {
                val leg = legs[i]
                // Every leg after the first is preceded by the point separator in the spoken text,
                // matching the arrow that setIndicating(i > 0) draws in front of it.
                if (i > 0) {
                    cachedInfoBuilder.append(getString(R.string.point))
                }
                val indicationView: IndicationView
                if (leg.isWalk) {
                    indicationView = WalkIndicationView(attachedContext!!)
                    indicationView.findViewById<AppCompatTextView>(R.id.text_walk_minutes).text = leg.durationMinutes.toString()
                    cachedInfoBuilder.append(" ").append(getString(R.string.walk_x_min, leg.durationMinutes)).append(" ")
                } else {
                    // only the first transit leg gives the next departure time
                    if (shouldDisplayTime) {
                        view.findViewById<AppCompatTextView>(R.id.next_bus_start_time).text = getString(R.string.next_step_time, TimeFormatter.formatTime(leg.startTime!!), leg.from?.name)
                        shouldDisplayTime = false
                    }
                    indicationView = BusIndicationView(attachedContext!!)
                    // Falls back to the long route name when the short one is null or empty, then
                    // strips the word "Linea" so only the line identifier stays on the badge.
                    var busName = if (!leg.route.isNullOrEmpty()) leg.route else leg.routeLongName
                    if (busName?.contains("Linea") == true) {
                        busName = busName.replace("Linea", "").trim()
                    }
                    indicationView.setBus(busName ?: "")
                    indicationView.setBusIcon(PlannerLeg.getTransportIcon(leg.routeType))
                    // The spoken text prefers the long route name, the opposite of the badge, and
                    // is lowercased with the default locale.
                    cachedInfoBuilder.append(getString(R.string._take_x_,
                            leg.routeLongName ?: leg.route).lowercase(Locale.getDefault()))
                    // The route colour is lightened before it tints the badge background, so the
                    // line name stays readable on it.
                    val legColor = ColorResolver.parseColor(appContext!!, leg.routeColor)
                    val legColorWithLightenFilter = ColorUtils.createColorFilter(legColor, ColorMode.LIGHTEN)
                    indicationView.findViewById<ConstraintLayout>(R.id.bus_container).background.colorFilter = legColorWithLightenFilter
                }
                indicationView.setIndicating(i > 0)
                busIndicationContainer.addView(indicationView)
            }
        }
        val crowding = itinerary.crowding
        // A null crowding block hides both the warning button and its message; otherwise both are
        // shown, and they are tinted only when a colour string is given.
        if (crowding != null) {
            view.findViewById<AppCompatImageButton>(R.id.button_attenzione).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.info_crowding_message).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.info_crowding_message).text = crowding.message
            val crowdingColor = crowding.color
            if (crowdingColor != null) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on anything else.
                val crowdingColorRes = Color.parseColor(crowdingColor)
                view.findViewById<AppCompatImageButton>(R.id.button_attenzione).setColorFilter(crowdingColorRes)
                view.findViewById<AppCompatTextView>(R.id.info_crowding_message).setTextColor(crowdingColorRes)
            }
            view.findViewById<AppCompatImageButton>(R.id.button_attenzione).setOnClickListener { v: View ->
                onInfoButtonClicked(
                    v
                )
            }
        } else {
            view.findViewById<AppCompatImageButton>(R.id.button_attenzione).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.info_crowding_message).visibility = View.GONE
        }
        // If the itinerary has no transit leg, this reads whatever text the layout already holds
        // for the next departure line.
        cachedInfoBuilder.append("\n").append(view.findViewById<AppCompatTextView>(R.id.next_bus_start_time).text.toString().lowercase(Locale.getDefault()))
        cachedInfoBuilder.append("\n").append(view.findViewById<AppCompatTextView>(R.id.departure_arrival_time).text.toString().lowercase(Locale.getDefault()))
        ViewUtils.setImportantForAccessibility(view.findViewById(R.id.duration), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        val layoutPathScroll = view.findViewById<ViewGroup>(R.id.layout_path_scroll)
        UiHelper.applyAccessibilityHeading(layoutPathScroll, View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE)
        ViewUtils.setImportantForAccessibility(view.findViewById(R.id.duration_suffix), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view.findViewById(R.id.next_bus_start_time), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        // When accessibility is on, the scrolling leg strip is made neither focusable nor
        // clickable, so focus lands on the summary description instead.
        if (UiHelper.isAccessibilityEnabled(appContext!!)) {
            view.findViewById<HorizontalScrollView>(R.id.layout_path_scroll).isFocusable = false
            view.findViewById<HorizontalScrollView>(R.id.layout_path_scroll).isClickable = false
            view.findViewById<HorizontalScrollView>(R.id.layout_path_scroll).isFocusable = false
            view.findViewById<HorizontalScrollView>(R.id.layout_path_scroll).isClickable = false
        }
        // The summary frame speaks the built text, while route_details and all its children are
        // hidden from accessibility so nothing is read twice.
        view.findViewById<FrameLayout>(R.id.route_summary).contentDescription = cachedInfoBuilder.toString()
        ViewUtils.setImportantForAccessibility(view.findViewById(R.id.route_details), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        view.findViewById<AppCompatButton>(R.id.confirm).setOnClickListener(this)
    }

    /**
     * Drops the host reference before the base detach, so a task that finishes afterwards finds no
     * listener to call.
     */
    public override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Closes any open tooltip, then anchors a new one to the warning button below it; the tooltip
     * hides on tap or after 4000 ms.
     */
    private fun onInfoButtonClicked(view: View) {
        tooltip?.close()
        val tivSpannable = "Livello di affollamento calcolato in base alle segnalazioni degli utenti e ai dati statistici di utilizzo"
        val builder = Tooltip.on(this.view?.findViewById<View>(R.id.button_attenzione))
                .clickToHide(true)
                .autoHide(true, 4000)
                .align(Tooltip.Alignment.START)
                .position(Tooltip.Side.BOTTOM)
                .text(tivSpannable)
        // The builder's styling chain produces the tooltip that is kept, so the next tap can close
        // it.
        tooltip = builder
                .textColor(ResourceUtils.getColor(appContext!!, R.color.white))
                .color(Color.parseColor("#4a4a4a"))
                .corner(10)
                .withShadow(true)
                .padding(10, 10, 10, 10)
        tooltip?.show()
    }

    /**
     * Clears the action bar title and, on every resume, starts reverse geocoding again if an
     * endpoint is still the user's position.
     */
    override fun onResume() {
        super.onResume()

        actionBar?.setTitle("")
        requestLocationIfMissing()
    }

    /**
     * Checks start before end and geocodes only one of them; true means a request was started and
     * the caller should wait for its result.
     */
    private fun requestLocationIfMissing(): Boolean {
        if (start.isMyPosition) {
            requestLocation(start.position!!)
            return true
        } else if (end.isMyPosition) {
            requestLocation(end.position!!)
            return true
        }
        return false
    }

    /**
     * Cancels any pending geocoding before starting another, so only the latest request stays
     * tracked.
     */
    private fun requestLocation(latLng: LatLng) {
        cancelLocationTask()
        locationFuture = runTask(ReverseGeocodingRequest(latLng, appContext!!), true)
    }

    private fun cancelLocationTask() {
        cancelFuture(locationFuture)
    }

    override fun getRootLayout(): CoordinatorLayout
        = requireView().findViewById(R.id.coordinator)

    /**
     * Marks the refresh as requested before any geocoding, so the geocoding handler knows it must
     * continue with submitItinerary.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.confirm) {
            refreshRequested = true
            // When an endpoint still needs geocoding, submission is deferred to
            // handleReverseGeocodingResponse.
            if (requestLocationIfMissing()) return
            submitItinerary()
        }
    }

    /**
     * An id to update leads to an update request; otherwise a new itinerary is requested.
     */
    private fun submitItinerary() {
        if (itineraryIdToUpdate != null) {
            requestItineraryUpdate()
        } else {
            requestNewItinerary()
        }
    }

    /**
     * Needs the itinerary id and both endpoint positions to be non-null, or it throws before any
     * request is made.
     */
    private fun requestNewItinerary() {
        cancelRouteTask()
        routeFuture = runTask(RouteRequest2(itinerary.id!!, start.position!!, end.position!!, departureTime, appContext!!), false)
    }

    /**
     * Sends both the stored id and the current itinerary id, along with the endpoints and the
     * departure time.
     */
    private fun requestItineraryUpdate() {
        cancelUpdateTask()
        updateFuture = runTask(ItineraryRequest(itineraryIdToUpdate!!, itinerary.id!!, start.position!!, end.position!!, departureTime, appContext!!), false)
    }

    private fun cancelRouteTask() {
        cancelFuture(routeFuture)
    }

    private fun cancelUpdateTask() {
        cancelFuture(updateFuture)
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    /**
     * The loading indicator appears only for the three tags that onTaskFinished handles; every
     * handler hides it again in its finally block.
     */
    override fun onTaskStarted(taskTag: String) {
        if (taskTag == "cZW8"
                || taskTag == "PMvL"
                || taskTag == "i0aaYt") {
            showLoading()
        }
    }

    /**
     * Routes each finished task to its handler by tag; any other tag is ignored.
     */
    @ExperimentalStdlibApi
    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        when (taskTag) {
            "cZW8" -> handleRefreshResponse(taskTag, response)
            "PMvL" -> handleSaveResponse(taskTag, response)
            "i0aaYt" -> handleReverseGeocodingResponse(taskTag, response)
        }
    }

    /**
     * Retries need no handling on this screen.
     */
    override fun onRetryTask(taskTag: String, retriesCount: Int) {}

    /**
     * A success records the trip, with the departure as epoch milliseconds, and tells the host; a
     * server message is shown only while attached; anything else gives the generic error.
     */
    @ExperimentalStdlibApi
    private fun handleRefreshResponse(tag: String, response: Response?) {
        try {
            if (response?.isSuccess == true) {
                val storage = AppStorage.getInstance()
                // The Trip is built from the current start and end, so any endpoint that geocoding
                // replaced is stored in its resolved form.
                storage.addCrowdReport(Trip(start, end, departureTime.getTimeInMillis()))
                listener?.onSignalSent()
            } else if (response?.hasErrorMessage == true) {
                if (isAdded()) {
                    UiHelper.showCancelableMessageDialog(attachedContext!!, response.errorMessage!!, false)
                }
            } else {
                showGenericError(false)
            }
        } finally {
            // Runs even if a branch throws, so the loader shown in onTaskStarted is always hidden.
            hideLoading()
        }
    }

    /**
     * On success it replaces the geocoded endpoint, updates both labels and, if confirm was
     * pressed, goes on to submit; on failure it shows a message dialog or a generic error that
     * carries the tag.
     */
    private fun handleReverseGeocodingResponse(tag: String, response: Response?) {
        // Stays true unless submission follows, because in that case the next request's own
        // handler hides the loader.
        var shouldHideLoading = true
        try {
            if (response?.isSuccess == true) {
                val geocodingResponse = response as ReverseGeocodingResponse
                if (start.isMyPosition) {
                    // Mirrors the order in requestLocationIfMissing: start if it is the user's
                    // position, otherwise end; the geocoded result keeps the original coordinates.
                    start = geocodingResponse.result!!.apply { position = start.position }
                } else {
                    end = geocodingResponse.result!!.apply { position = end.position }
                }
                requireView().findViewById<AppCompatTextView>(R.id.departure).text =
                        if (start.isMyPosition) getString(R.string.my_position) else start.primaryText
                requireView().findViewById<AppCompatTextView>(R.id.destination).text =
                        if (end.isMyPosition) getString(R.string.my_position) else end.primaryText
                if (refreshRequested) {
                    // the loading stays visible while the itinerary request runs
                    shouldHideLoading = false
                    submitItinerary()
                }
            } else if (response?.hasErrorMessage == true) {
                if (isAdded()) {
                    UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                }
            } else {
                showGenericError(true, tag)
            }
        } finally {
            if (shouldHideLoading) {
                hideLoading()
            }
        }
    }

    /**
     * Same outcome as handleRefreshResponse: store the trip and notify on success, show the server
     * message or a generic error otherwise, and always hide the loader.
     */
    @ExperimentalStdlibApi
    private fun handleSaveResponse(tag: String, response: Response?) {
        try {
            if (response?.isSuccess == true) {
                val storage = AppStorage.getInstance()
                storage.addCrowdReport(Trip(start, end, departureTime.getTimeInMillis()))
                listener?.onSignalSent()
            } else if (response?.hasErrorMessage == true) {
                if (isAdded()) {
                    UiHelper.showCancelableMessageDialog(attachedContext!!, response.errorMessage!!, false)
                }
            } else {
                showGenericError(false)
            }
        } finally {
            hideLoading()
        }
    }

    override fun getScreenName(): String? {
        return "segnala"
    }

    /**
     * Argument keys shared by newInstance and onCreate; renaming one on only one side breaks
     * onCreate's checks.
     */
    companion object {
        private const val KEY_START = "key.start"
        private const val KEY_END = "key.end"
        private const val KEY_ITINERARY = "key.itinerary"
        private const val KEY_DEPARTURE_TIME = "key.departure_time"
        private const val KEY_ITINERARY_ID_TO_UPDATE = "key_itinerary_id_to_update"

        /**
         * Packs the JSON strings and the Calendar into arguments; the Calendar goes in as a
         * Serializable and onCreate casts it back.
         */
        fun newInstance(itineraryAsString: String, startAsString: String,
                        endAsString: String, departureTime: Calendar,
                        itineraryId: String?): Fragment {
            val signalCrowdFragment = SignalCrowdFragment()
            val args = Bundle()
            args.putString(KEY_ITINERARY, itineraryAsString)
            args.putString(KEY_START, startAsString)
            args.putString(KEY_END, endAsString)
            args.putSerializable(KEY_DEPARTURE_TIME, departureTime)
            // A null or empty id is never stored, so onCreate sees null and submission requests a
            // new itinerary.
            if (!itineraryId.isNullOrEmpty()) {
                args.putString(KEY_ITINERARY_ID_TO_UPDATE, itineraryId)
            }
            // The arguments are attached through withArguments before the fragment is returned.
            return signalCrowdFragment.withArguments(args)
        }
    }
}
