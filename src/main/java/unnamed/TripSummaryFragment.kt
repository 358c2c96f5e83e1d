/*
 * Shows one saved trip's itinerary and lets the user delete it, reporting to the host through
 * TripListener. newInstance stores the CrowdingTrip as JSON under key_trip and onCreate parses it
 * back, so every later step reads the trip from there. The itinerary is rendered in onViewCreated
 * and drawn again on each onStart. The delete menu item asks for confirmation and then launches
 * ItineraryDeleteRequest. Callbacks carrying the tag compared in onTaskStarted and onTaskFinished
 * show loading and pass the result to onDeleteResponse.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import it.fenvivo.generic.fragments.ItineraryFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper
import java.util.concurrent.Future

interface TripListener {

    fun onTripReady(tripForCrowding: CrowdingTrip)

    fun onTripDeleted()
}

class TripSummaryFragment : ItineraryFragment() {

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var tripForCrowding: CrowdingTrip

    private var request: Future<*>? = null

    private var delListener: TripListener? = null

    /**
     * The parsed trip must carry an itinerary, or the !! throws here, in onStart and in
     * onViewCreated.
     */
    override fun getItinerary(): Itinerary {
        return tripForCrowding.itinerary!!
    }

    /**
     * Closing hands the trip back to the host; nothing is deleted.
     */
    override fun onCloseRequested() {
        delListener?.onTripReady(tripForCrowding)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is TripListener) {
            delListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Creation fails with a RuntimeException when key_trip is absent; newInstance always
        // supplies it.
        if (hasArguments("key_trip")) {
            val tripAsString = requireArguments().getString("key_trip")
            tripForCrowding = GsonWrapper.getOrCreateGson().fromJson(tripAsString, CrowdingTrip::class.java)
        } else {
            throw RuntimeException("Missing parameter!!")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()

        inflater.inflate(R.menu.trip_summary, menu)
    }

    override fun onDetach() {
        super.onDetach()

        delListener = null
    }

    private fun cancelRequest() {
        cancelFuture(request)
    }

    /**
     * The dialog can't be dismissed except through its buttons: Annulla only closes it and Elimina
     * starts the delete. Every item, this one included, still goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_delete_trip) {
            val alertDialogBuilder = AlertDialog.Builder(attachedContext!!)
                .setTitle("Elimina itinerario")
                .setMessage("Sei sicuro di voler eliminare l'itinerario?")
                .setCancelable(false)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Elimina") {
                    _, _ ->
                    deleteTrip()
                }

            if (isAdded) {
                alertDialogBuilder.show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun deleteTrip() {
        // Cancels any earlier delete first; appContext and tripId must be non-null or the !!
        // throws.
        cancelRequest()

        val appContext = appContext!!

        request = launchTask(ItineraryDeleteRequest(appContext, tripForCrowding.tripId!!), false)
    }

    override fun onRetryTask(taskTag: String, errorCode: Int) {
    }

    override fun cancelPendingWork() {
    }

    override fun onResume() {
        super.onResume()

        setTitleRes(R.string.trip_title)

        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.trip_title)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the itinerary is drawn again each time the fragment becomes
        // visible.
        drawItinerary(tripForCrowding.itinerary!!, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        renderItinerary(tripForCrowding.itinerary!!)

        requireView().findViewById<AppCompatButton>(R.id.actionButton).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.actionButton).setText("Modifica itinerario")
    }

    override fun getScreenName() = "riepilogo itinerario"

    override fun onTaskStarted(taskTag: String) {
        if (taskTag == "S15O") {
            showLoading()
        }
    }

    /**
     * super.onTaskFinished is not called here, so tasks with other tags get no handling from this
     * override.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, errorCode: Int) {
        if (taskTag == "S15O") {
            onDeleteResponse(taskTag, response)
        }
    }

    /**
     * Success only notifies the listener. A server message shows in a dialog while the fragment is
     * added, and any other outcome, including a null response, shows a connection error.
     * hideLoading runs in finally on every path.
     */
    private fun onDeleteResponse(requestKey: String, response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    delListener?.onTripDeleted()
                } else if (response.hasErrorMessage()) {
                    if (isAdded) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                } else {
                    showConnectionError(false)
                }
            } else {
                showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    companion object {

        fun newInstance(tripForCrowding: CrowdingTrip): Fragment {
            val fragment = TripSummaryFragment()

            val args = Bundle()

            // Gson turns the trip into a string so it fits in the Bundle; onCreate parses it back
            // with the same GsonWrapper.
            args.putString("key_trip", GsonWrapper.getOrCreateGson().toJson(tripForCrowding))
            
            return fragment.withArguments(args)
        }

    }
}
