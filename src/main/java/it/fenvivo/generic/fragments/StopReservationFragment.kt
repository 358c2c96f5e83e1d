/*
 * Lets the user find nearby stops from the device location, choose a stop, choose a route and
 * headsign from a dialog, and send a stop reservation. Searches start from the first accurate
 * location fix or from the search button; stop clicks load stop times, and a headsign click sends
 * the reservation. Each kind of request is kept in its own Future field and cancelled before a new
 * one of that kind starts. Finished tasks come back through onTaskFinished, keyed by a request
 * code string, and go to one handler per kind. The handlers depend on call order: stopId must be
 * set by a stop click before a headsign click, and selectedStopTime must be set before the
 * reservation response arrives.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopTimesResponse
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import java.util.concurrent.Future
import unnamed.NearStopsAdapter
import unnamed.ReserveStopRequest
import unnamed.RouteHeadsignAdapter
import unnamed.StopTime2
import unnamed.StopTimesRequest
import unnamed.StopsRequest
import unnamed.UiHelper

/**
 * The fragment listens to stop clicks in the list, headsign clicks in the dialog and the search
 * button, so all three feed the same stored stopId and selectedStopTime.
 */
class StopReservationFragment : BaseFragment(), NearStopsAdapter.StopListener,
    RouteHeadsignAdapter.HeadsignClickListener, View.OnClickListener {

    companion object {

        /**
         * Both the location-fix path and the search button pass this as the limit argument of
         * fetchNearbyStops, which forwards it as StopsRequest's offset.
         */
        private const val SEARCH_LIMIT = 20;

        fun newInstance(): Fragment {
            return StopReservationFragment()
        }
    }

    /**
     * Has no members. onAttach only requires the host context to implement it and stores that host
     * in listener.
     */
    interface Listener

    private var listener: Listener? = null;

    /**
     * Holds one in-flight Future per request kind. A repeated search or a new tap cancels the
     * earlier request of the same kind through cancelFuture before launching.
     */
    private var searchRequest: Future<*>? = null;
    private var locationRequest: Future<*>? = null;
    private var reserveRequest: Future<*>? = null;

    private var stopsAdapter: NearStopsAdapter? = null;

    /**
     * Keeps the headsign picker built in showStopTimesDialog so that onHeadsignClick can dismiss
     * it.
     */
    private var dialog: AlertDialog? = null;

    /**
     * Set by onStopClicked. onHeadsignClick reads it with !!, so a headsign tap is only valid
     * after a stop with a non-null id was clicked.
     */
    private var stopId: String? = null;

    /**
     * onReserveResponse reads this to build the success toast, so the toast always describes the
     * most recent headsign tap.
     */
    private var selectedStopTime: StopTime2? = null;

    /**
     * Latches after the first accurate fix, so the automatic nearby search runs at most once per
     * fragment instance. Later searches come only from the search button.
     */
    private var locationFixed: Boolean = false;

    /* Override di Fragment e delle sue superclassi*/

    override fun shouldRequestLocation(): Boolean? {
        // Returning true tells BaseFragment that this screen wants location, which this fragment
        // consumes in onLocationChanged and through lastLocation.
        return true;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inizializza View
        var view: View = inflater.inflate(R.layout.fragment_stop_reservation, container, false);

        // Recycler view
        var layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        // Recupera recycler view
        var rv: RecyclerView = view.findViewById<RecyclerView>(R.id.stopsList);
        // Only the layout manager is set here. The adapter is attached in showNearbyStops once
        // stop results arrive, so the list stays empty until then.
        rv.setLayoutManager(layoutManager);

        // Attach button listener
        view.findViewById<AppCompatButton>(R.id.searchButton).setOnClickListener(this);

        return view;
    }

    override fun onResume() {
        super.onResume()

        // Fixa la barra del titolo
        val actionBar: ActionBar? = actionBar;
        // Sets the title on the action bar when there is one, and also on the activity through
        // UiHelper.
        actionBar?.setTitle(R.string.reserve_stop_title);
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.reserve_stop_title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement Listener fails immediately with a
        // RuntimeException.
        if (context is Listener) {
            listener = context
        }
        else {
            throw RuntimeException(context.toString() + " must implement OnReserveStopFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onTaskStarted(requestCode: String) {
        super.onTaskStarted(requestCode)

        // Both recognised codes show the same wait toast. Any other code gets only the base class
        // handling.
        if (requestCode == "2R385t")
            Toast.makeText(attachedContext!!, R.string.wait_please, Toast.LENGTH_SHORT).show();
        else if (requestCode == "o2q")
            Toast.makeText(attachedContext!!, R.string.wait_please, Toast.LENGTH_SHORT).show();
    }

    override fun onTaskFinished(requestCode: String, response: Response?, resultCode: Int) {
        super.onTaskFinished(requestCode, response, resultCode)

        // Request codes not listed here are ignored by this fragment.
        when(requestCode) {
            "7ns1rE" -> showNearbyStops(response);
            "2R385t" -> showStopTimesDialog(response);
            "o2q" -> onReserveResponse(response)
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)

        // Only a fix with reported accuracy below 21 metres triggers the search, and only the
        // first such fix. For example, a 35 m fix is ignored, and a later 12 m fix starts
        // fetchNearbyStops and sets locationFixed.
        if (location.accuracy < 21f && !locationFixed) {
            Toast.makeText(attachedContext, R.string.location_fixed, Toast.LENGTH_SHORT).show();

            fetchNearbyStops(location, limit = SEARCH_LIMIT);

            locationFixed = true;
        }
    }

    override fun onRetryTask(requestCode: String, resultCode: Int) {

    }

    override fun cancelPendingWork() {

    }

    override fun getScreenName(): String {
        return "Prenota fermata";
    }

    override fun onClick(v: View?) {
        if (v == null) return;
        when(v.id) {
            R.id.searchButton -> {
                // Uses the latest known location without waiting for an accurate fix. With no
                // location yet, the button only shows a waiting toast and no request starts.
                var location: Location? = lastLocation;
                if (location == null) {
                    if (isAddedAndStarted()) {
                        Toast.makeText(context, R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The toast appears only while the fragment is added and started, but the search
                // runs in either case.
                if (isAddedAndStarted()) {
                    Toast.makeText(context, R.string.wait_please, Toast.LENGTH_SHORT).show();
                }

                fetchNearbyStops(location, limit = SEARCH_LIMIT);
            }
        }
    }

    override fun onStopClicked(stop: Stop) {
        // A stop without an id is ignored, and any previously stored stopId stays unchanged.
        val stopId: String = stop.stopId ?: return;
        this.stopId = stopId;

        // Recupera i passaggi e mostra il dialog
        loadStopTimes(stopId)
    }

    override fun onStopTimeClicked(stop: Stop, stopTime: StopTime2) {

    }

    override fun onShowMoreClicked(stop: Stop) {

    }

    override fun onHeadsignClick(stopTime: StopTime2) {
        // Cancella dialog
        dialog?.dismiss();

        // Memorizza selezione utente
        selectedStopTime = stopTime;

        // The stop id comes from the last onStopClicked, not from stopTime. The route id read
        // below is passed as reserveStop's shortName argument.
        val stopId: String = this.stopId!!;

        // Prende short name e headsign
        var routeId       = stopTime.trip?.route?.routeId!!;
        // A StopTime2 whose trip, route or headsign is null throws here, after the dialog has
        // already been dismissed.
        var tripHeadsign  = stopTime.trip?.tripHeadsign!!;

        // Prenota stop
        reserveStop(stopId, routeId, tripHeadsign);
    }

    /* Metodi di utility */

    private fun loadStopTimes(stopId: String) {
        // Cancelling first means rapid taps on different stops leave only the last stop-times
        // request running.
        cancelSearchRequest();
        searchRequest = launchTask(StopTimesRequest(appContext!!, stopId), false);
    }

    private fun fetchNearbyStops(location: Location, page: Int = 1, limit: Int? = null) {
        cancelLocationRequest();

        // page defaults to 1. The trailing callback ignores both of its arguments, so the results
        // are handled in showNearbyStops through onTaskFinished.
        locationRequest = launchTask(
            StopsRequest(location.latitude, location.longitude, appContext!!, page, offset = limit),
            false
        ) { _, _ -> }
    }

    private fun showNearbyStops(response: Response?) {
        // A successful response is handled first. Unauthorized logs out, and a server message
        // opens a dialog. Anything else, including a null response, reaches the generic error
        // toast; the two other response handlers follow the same order.
        if (response != null) if (response.isSuccess()) {
            // A null results list is treated as empty. Each successful search creates a new
            // adapter that replaces the previous one.
            var results : ArrayList<Stop>  = (response as StopsResponse).results ?: ArrayList();
            stopsAdapter = NearStopsAdapter(results, attachedContext!!, this);

            // Recupera recycler view
            var rv: RecyclerView = view?.findViewById<RecyclerView>(R.id.stopsList)!!;
            rv.setAdapter(stopsAdapter);

            // An empty result still replaces the adapter, which clears earlier stops, and then a
            // no-stops toast is shown.
            if (results.size == 0)
                if (isAddedAndStarted()) showNoStopsFoundDialog();

            return;
        }
        else if(response.isUnauthorized()) {
            logout();
            return;
        }
        else if(response.hasErrorMessage()) {
            if (isAddedAndStarted()) showMessageDialog(attachedContext!!, response.getErrorMessage()!!);
            return;
        }
        if (isAddedAndStarted()) showConnectionErrorDialog();
    }

    private fun showStopTimesDialog(response: Response?) {
        if (response != null) if (response.isSuccess()) {

            var response    : StopTimesResponse = (response as StopTimesResponse)
            // Keeps one StopTime2 per route: the first entry of each tripsByRoute group, or else
            // only the first of results; both null or empty gives an empty list.
            var items       : List<StopTime2> = response.tripsByRoute?.map { it.value[0] } ?: response.results?.takeIf { it.isNotEmpty() }?.let { listOf(it[0]) } ?: emptyList();

            // Recycler view
            var context         = attachedContext!!;
            // The list is built in code and makes up the whole dialog content. Each row click
            // comes back through onHeadsignClick.
            var recyclerView    = RecyclerView(context);
            var adapter         = RouteHeadsignAdapter(items, context, this);
            var lllayoutManager = LinearLayoutManager(context);

            // Set orientation
            lllayoutManager.orientation = LinearLayoutManager.VERTICAL;

            recyclerView.layoutManager = lllayoutManager;
            recyclerView.adapter = adapter;

            // Because setCancelable is false, back presses and outside taps do not close the
            // dialog. Only the cancel button, whose null listener just closes it, or a headsign
            // tap does.
            dialog = AlertDialog.Builder(context)
                .setTitle(R.string.stop_reserve_select_trip)
                .setCancelable(false)
                .setView(recyclerView)
                .setNegativeButton(R.string.cancel_button, null)
                .show();

            return;
        }
        else if(response.isUnauthorized()) {
            logout();
            return;
        }
        else if(response.hasErrorMessage()) {
            if (isAddedAndStarted()) showMessageDialog(attachedContext!!, response.getErrorMessage()!!);
            return;
        }
        if (isAddedAndStarted()) showConnectionErrorDialog();
    }

    /**
     * message defaults to the literal text shown, and no call here overrides it.
     */
    private fun reserveStop(stopId: String, shortName: String, tripHeadsign: String, message: String = "Messaggio") {
        // Cancelling first means only the latest headsign choice is sent.
        cancelReserveRequest();
        reserveRequest = launchTask(
            ReserveStopRequest(attachedContext!!, stopId, shortName, tripHeadsign, message), false
        )
    }

    private fun onReserveResponse(response: Response?) {
        if (response != null) if (response.isSuccess()) {
            // The first format argument joins the route long name and the headsign with a space.
            // The second is the arrival time, all read from selectedStopTime.
            Toast.makeText(attachedContext, getString(R.string.reserve_stop_success, selectedStopTime?.trip?.route?.longName + " " + selectedStopTime?.trip?.tripHeadsign, selectedStopTime?.arrivalTime), Toast.LENGTH_SHORT).show()
            return;
        }
        else if(response.isUnauthorized()) {
            logout();
            return;
        }
        else if(response.hasErrorMessage()) {
            if (isAddedAndStarted()) showMessageDialog(attachedContext!!, response.getErrorMessage()!!);
            return;
        }
        if (isAddedAndStarted()) showConnectionErrorDialog();
    }

    private fun cancelSearchRequest() {
        cancelFuture(searchRequest);
    }

    private fun cancelLocationRequest() {
        cancelFuture(locationRequest);
    }

    private fun cancelReserveRequest() {
        cancelFuture(reserveRequest)
    }

    private fun showMessageDialog (context: Context, message: String) {
        UiHelper.showMessageDialog(context, message)
    }

    private fun showConnectionErrorDialog () {
        // Despite its name, this method shows a short toast with the generic unknown-error text,
        // not a dialog.
        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show()
    }

    private fun showNoStopsFoundDialog () {
        Toast.makeText(attachedContext, R.string.no_stops_found, Toast.LENGTH_SHORT).show()
    }

    override fun getRootLayout() : CoordinatorLayout {
        // requireView throws if no view exists yet. The cast fails if the coordinator id is
        // missing or is not a CoordinatorLayout.
        return requireView().findViewById<View>(R.id.coordinator) as CoordinatorLayout;
    }
}
