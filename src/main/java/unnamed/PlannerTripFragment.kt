/*
 * Lets the user pick an itinerary for a trip passed in as JSON, taking departure and destination
 * from that trip's own coordinates rather than from user input. onCreate decodes the trip and sets
 * the planner time from its date. restoreState reverse-geocodes the first leg's start point, and a
 * successful result becomes the departure, after which the last leg's end point is geocoded. That
 * second result becomes the destination and starts the search; requestMode, shared by
 * moveToLocation, the result handler and onRetryTask, records which of the two lookups is pending.
 * A chosen itinerary is handed to the host together with the trip id.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.ReverseGeocodingResponse

import java.util.Calendar
import java.util.concurrent.Future

import org.xms.g.maps.model.LatLng

/**
 * Planner per segnalazione crowding sull'itinerario scelto
 */
class PlannerTripFragment : PlannerFragment(),
    ReportAdapter.ReportClickListener {

    // Listener Host
    private var listener: PlannerListener? = null

    // Trip scelto
    private lateinit var tripForCrowding: CrowdingTrip

    // Geocodifica in corso
    private var pendingRequest2: Future<*>? = null

    // Tipo di richiesta in attesa (12 = partenza, 312 = arrivo)
    private var requestMode = 12

    /**
     * Implemented by the host activity; onAttach rejects any context that does not implement it.
     */
    interface PlannerListener {
        fun onItineraryChosen(
            itinerary: Itinerary?,
            departure: SearchResult?,
            destination: SearchResult?,
            date: Calendar,
            tripId: String
        )
    }

    companion object {
        private const val ARG_TRIP = "key_trip"

        /**
         * The trip travels through the arguments Bundle as a JSON string and is rebuilt with
         * fromJson in onCreate.
         */
        fun newInstance(tripForCrowding: CrowdingTrip): Fragment =
            PlannerTripFragment().withArguments(Bundle().apply {
                putString(ARG_TRIP, toJson(tripForCrowding))
            })
    }

    /**
     * Throws when the host does not implement PlannerListener, so listener is set from here until
     * onDetach clears it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlannerListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnPlannerForSignalInteractionListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creation fails at once without the trip argument; the decoded trip must also carry a
        // date, since its millis seed the planner time.
        if (hasArguments(ARG_TRIP)) {
            val responseString = requireArguments().getString(ARG_TRIP)!!
            tripForCrowding = fromJson(responseString, CrowdingTrip::class.java)
            setTimeMillis(tripForCrowding.date!!.timeInMillis)
        } else {
            throw RuntimeException("Missing parameter!!")
        }
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Forwards the selection with the current departure, destination and calendar; the trip id
     * comes from the argument trip, which must have one.
     */
    override fun onItinerarySelected(itinerary: Itinerary, position: Int) {
        // Segnala l'itinerario da usare -> rimanda alla Activity
        listener?.onItineraryChosen(
            itinerary,
            getDeparture(),
            getDestination(),
            getCalendar()!!,
            tripForCrowding.tripId!!
        )
    }

    override fun isTimeSwitchVisible(): Boolean {
        return true
    }


    /**
     * Only results carrying the geocoding task tag are handled here; every other tag is left to
     * the superclass.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, requestedVersion: Int) {
        super.onTaskFinished(taskTag, response, requestedVersion)
        if ("i0aaYt" == taskTag) {
            handleReverseGeocodeResult(taskTag, response)
        }
    }

    /**
     * Starts the two-step geocoding chain from the first leg's start, so the itinerary must have
     * at least one leg with coordinates.
     */
    override fun restoreState() {
        val from = tripForCrowding.itinerary!!.legs!![0].from!!
        moveToLocation(LatLng(from.lat!!, from.lon!!), true)
    }

    override fun canEditFields(): Boolean {
        return false
    }

    /**
     * Sets both ends directly from the clicked report, without any reverse geocoding.
     */
    override fun onReportClick(report: Trip) {
        setDeparture(report.getDeparture())
        setDestination(report.getDestination())
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if ("i0aaYt" == taskTag) {
            showLoading(0, true)
        }
    }

    /**
     * Repeats whichever lookup was pending: with requestMode 12 the start of the first leg,
     * otherwise the end of the last leg.
     */
    override fun onRetryTask(taskTag: String, version: Int) {
        super.onRetryTask(taskTag, version)
        if ("i0aaYt" == taskTag) {
            if (requestMode == 12) {
                val from = tripForCrowding.itinerary!!.legs!![0].from!!
                moveToLocation(LatLng(from.lat!!, from.lon!!), true)
            } else {
                val to = tripForCrowding.itinerary!!.legs!!.last().to!!
                moveToLocation(LatLng(to.lat!!, to.lon!!), false)
            }
        }
    }

    private fun cancelPendingRequest2() {
        cancelFuture(pendingRequest2)
    }

    /**
     * Drives the second half of the chain. Example: after restoreState the mode is 12, so a
     * successful result sets the departure and calls moveToLocation(..., false), which switches
     * the mode to 312; the next success then refreshes the departure field, sets the destination
     * and calls startSearch.
     */
    private fun handleReverseGeocodeResult(taskTag: String, response: Response?) {
        if (response != null) {
            if (response.isSuccess) {
                val reverseGeocodingResponse = response as ReverseGeocodingResponse
                // Una volta risolto, va in modalità ricerca
                if (requestMode == 12) {
                    // Modifica partenza
                    setDeparture(reverseGeocodingResponse.result!!)
                    // Sposta sull'arrivo
                    val to = tripForCrowding.itinerary!!.legs!!.last().to!!
                    moveToLocation(LatLng(to.lat!!, to.lon!!), false)
                } else {
                    // Modifica arrivo
                    updateDepartureField()
                    setDestination(reverseGeocodingResponse.result!!)
                    // Trigger per la ricerca
                    startSearch()
                }
            } else if (response.hasErrorMessage()) {
                // The dialog is shown only while the fragment is attached; the finally block hides
                // the loading indicator even if showing the dialog throws.
                try {
                    // Logic error
                    if (isAdded) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                } finally {
                    hideLoading()
                }
            } else {
                // A failed response without a message is treated like a null response: a
                // connection error carrying the tag, so the retry can reach onRetryTask.
                try {
                    // Errore di connessione
                    showConnectionError(true, taskTag)
                } finally {
                    hideLoading()
                }
            }
        } else {
            try {
                // Errore di connessione
                showConnectionError(true, taskTag)
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * Indica se la posizione da risolvere è quella iniziale o finale e avvia la geocodifica inversa
     */
    private fun moveToLocation(latLng: LatLng, isOrigin: Boolean) {
        // Cancels any earlier lookup before starting a new one, so that requestMode describes the
        // request started here rather than an older one.
        cancelPendingRequest2()
        requestMode = if (isOrigin) 12 else 312
        // The returned future is kept so the next call can cancel it.
        pendingRequest2 = runTask(
            ReverseGeocodingRequest(latLng, appContext!!)
        , true)
    }

    override fun isAutoLocateEnabled(): Boolean {
        return false
    }
}
