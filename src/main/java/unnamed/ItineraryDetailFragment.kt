/*
 * Shows one planned itinerary that was restored from the fragment arguments, and lets the user
 * accept it, close it or reload it. newInstance packs the itinerary, calendar, departure,
 * destination and index into a Bundle. onCreate unpacks them and throws if any key is missing, so
 * the fragment must be built through newInstance. Closing starts a chain of steps. On Android Q
 * and later it first asks for the activity-recognition permission. Then it either offers to stop a
 * running trip-assistant service or, if none is running, fetches the path again. Task callbacks
 * tagged "yPp" show the loading indicator and pass the reply to handleItineraryResponse, which
 * hands the itinerary at the stored index to the host listener.
 */
package unnamed

import it.fenvivo.generic.R
import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.fragments.ItineraryFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.generic.utils.GsonWrapper
import java.util.Calendar
import java.util.concurrent.Future

class ItineraryDetailFragment : ItineraryFragment() {

    /**
     * These are the callbacks the host activity must implement; onAttach rejects any context that
     * does not implement them.
     */
    interface ItineraryListener {

        fun onItineraryConfirmed(
            itinerary: Itinerary?,
            departure: SearchResult?,
            destination: SearchResult?,
            calendar: Calendar?
        )

        fun onBuyRequested(departure: SearchResult, destination: SearchResult, tag: String?)

        fun onCloseRequested()

        fun onItineraryLoaded(itinerary: Itinerary?)
    }

    /**
     * Set in onAttach and cleared in onDetach, so every call through `?.` is silently dropped
     * while the fragment is detached.
     */
    private var listener: ItineraryListener? = null

    /**
     * Future of the last launched PathRequest; loadItinerary cancels it before starting a new one,
     * so reloads replace earlier requests rather than piling up.
     */
    private var pendingRequest: Future<*>? = null

    /**
     * These lateinit fields are all assigned in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var departure: SearchResult
    private lateinit var destination: SearchResult
    private lateinit var calendar: Calendar

    private lateinit var itinerary: Itinerary

    /**
     * Position of this itinerary in the planner's list, used to pick the same entry out of a
     * freshly loaded PathResponse.
     */
    private var index: Int = 0

    override fun cancelPendingWork() {
        cancelPendingRequest()
    }

    /**
     * Logs the analytics event first, then forwards; without a listener only the event is logged.
     */
    fun onBuyRequested(departure: SearchResult, destination: SearchResult, tag: String?) {
        logEvent("acquista_pianifica")
        listener?.onBuyRequested(departure, destination, tag)
    }

    override fun getItinerary(): Itinerary = itinerary

    /**
     * Does not close anything directly; it enters the permission check, which ends either in the
     * trip-assistant prompt or in loadItinerary.
     */
    override fun onCloseRequested() {
        checkActivityRecognitionPermission()
    }

    /**
     * Only the itinerary task shows loading; the matching hideLoading runs in
     * handleItineraryResponse's finally block.
     */
    override fun onTaskStarted(taskTag: String) {
        if ("yPp" == taskTag) {
            showLoading()
        }
    }

    /**
     * super handles every tag first; only "yPp" replies reach handleItineraryResponse.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)
        if ("yPp" == taskTag) {
            handleItineraryResponse(taskTag, response)
        }
    }

    /**
     * A retry simply reloads, and loadItinerary cancels any pending request first.
     */
    override fun onRetryTask(taskTag: String, requestCode: Int) {
        if ("yPp" == taskTag) {
            loadItinerary()
        }
    }

    fun cancelPendingRequest() {
        cancelFuture(pendingRequest)
    }

    fun loadItinerary() {
        cancelPendingRequest()

        // Throws if the fragment has no application context or if either SearchResult has a null
        // position.
        pendingRequest =
            launchTask(PathRequest(appContext!!, departure.position!!, destination.position!!, calendar, true), false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ItineraryListener makes attaching fail with a
        // RuntimeException.
        listener = (context as? ItineraryListener) ?: throw RuntimeException(
            "$context must implement OnFragmentInteractionListener",
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // All five keys are written by newInstance; if any one is absent, creation fails with a
        // RuntimeException.
        if (hasArguments(
                "key_itinerary",
                "key_calendar",
                "key_departure",
                "key_destination",
                "key_index"
            )
        ) {
            val itineraryJson = requireArguments().getString("key_itinerary")
            // Decoded with GsonWrapper's Gson to mirror how newInstance encodes it, while
            // departure and destination use the fromJson/toJson2 pair instead.
            itinerary = GsonWrapper.getOrCreateGson().fromJson(itineraryJson, Itinerary::class.java)

            calendar = requireArguments().getSerializable("key_calendar") as Calendar

            // `!!` throws if the key exists but holds a null string.
            val departureJson = requireArguments().getString("key_departure")!!
            val destinationJson = requireArguments().getString("key_destination")!!

            departure = fromJson(departureJson, SearchResult::class.java)
            destination = fromJson(destinationJson, SearchResult::class.java)

            index = requireArguments().getInt("key_index")
        } else {
            throw RuntimeException("Parametro mancante!!")
        }
    }

    override fun getScreenName(): String {
        return "riepilogo itinerario"
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear()

        // When tickets are trip-based no menu is inflated, so the close and reload actions are not
        // offered at all.
        if (!AppStorage.getInstance().isTicketsTripBased) {
            inflater.inflate(R.menu.menu_itinerary_detail2, menu)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_close -> {
                // Returning true marks the item as consumed, so super never sees the close action.
                listener?.onCloseRequested()
                return true
            }

            // This branch does not return, so after notifying the listener it falls through to
            // super's result.
            R.id.action_reload -> {
                listener?.onItineraryConfirmed(itinerary, departure, destination, calendar)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 560 is the request code used by checkActivityRecognitionPermission. Passing false skips
        // the permission branch, so the chain moves on to checkTripAssistantState whether the user
        // granted the permission or not, and the user is not asked again.
        if (requestCode == 560) {
            checkActivityRecognitionPermission(false)
        }
    }

    override fun onResume() {
        super.onResume()

        setTitleRes(R.string.itinerary_path_details)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.itinerary_path_details)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The itinerary is drawn first and then rendered into the detail views.
        drawItinerary(itinerary)

        // rendering the itinerary
        renderItinerary(itinerary)

        // The shared action button becomes "accept", and its clicks go to this fragment's
        // inherited click handler.
        requireView().findViewById<AppCompatButton>(R.id.actionButton).setText(R.string.accept)
        requireView().findViewById<AppCompatButton>(R.id.actionButton)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.actionButton)
            .setVisibility(View.VISIBLE)
    }

    /**
     * The outcome is checked in order. A success with an in-range index goes to the listener. An
     * unauthorized reply logs the user out. An error message is shown in a dialog. Anything else
     * falls through to the generic error. The finally block hides loading on every path, including
     * the early returns.
     */
    fun handleItineraryResponse(taskTag: String?, response: Response?) {
        try {
            // A null response skips this block entirely and ends in showGenericError(false).
            response?.let {
                if (it.isSuccess) {
                    // The cast assumes a successful reply is a PathResponse; any other type
                    // throws, which is not caught here, though finally still hides loading.
                    val itineraryResponse = it as PathResponse
                    // A null plan or a null itinerary list skips the lookup and ends in the
                    // generic error.
                    itineraryResponse.getPlan()?.getItineraries()?.let { itineraries ->
                        if (index in itineraries.indices) {
                            // index comes from the arguments and is checked against the list
                            // size. A list shorter than index + 1 ends in the generic error.
                            val itinerary = itineraries[index]
                            listener?.onItineraryLoaded(itinerary)
                            return
                        }
                    }
                } else if (it.isUnauthorized) {
                    logout()
                    return
                } else if (it.hasErrorMessage()) {
                    // If the fragment is not added and started, the message is dropped, but the
                    // return still prevents the generic error.
                    if (isAddedAndStarted()) {
                        UiHelper.showMessageDialog(attachedContext!!, it.getErrorMessage()!!)
                    }
                    return
                }
            }

            showGenericError(false)
        } finally {
            hideLoading()
        }
    }

    /**
     * The default of true runs the permission check; onRequestPermissionsResult passes false so
     * that step is skipped.
     */
    fun checkActivityRecognitionPermission(checkAccelerometerPermission: Boolean = true) {
        // Below Android Q, ACTIVITY_RECOGNITION is not a runtime permission, so older devices go
        // straight to checkTripAssistantState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            checkAccelerometerPermission
        ) {
            val permission = PermissionHelper.checkSelfPermission(
                appContext!!,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // When the system asks for a rationale, a dialog explains the permission first and
                // its button makes the request; otherwise the request is made directly.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    UiHelper.showResAppDialogWithListener(
                        attachedContext!!,
                        R.string.permissions_msg_activity_recognition,
                        false,
                        DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                            requestPermissions(
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                                560
                            )
                        }
                    )
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                        560
                    )
                }
                // Stops here and waits for onRequestPermissionsResult, which resumes the chain
                // with code 560.
                return
            }
        }

        checkTripAssistantState()
    }

    fun checkTripAssistantState() {
        // While the trip service runs, the user is asked to stop it; this branch never calls
        // loadItinerary, even after the user confirms.
        if (Analytics.isTripServiceRunning(appContext)) {
            if (isAddedAndStarted()) {
                UiHelper.showTwoButtonResDialog(
                    attachedContext!!,
                    R.string.app_name,
                    R.string.trip_assistant_deactivation_prompt,
                    false,
                    { _: DialogInterface?, _: Int ->
                        // Break trip assistant mode...
                        TripAssistantActivity.finishOnResume = true
                        // Confirming sets finishOnResume and stops TripAssistantService, provided
                        // a context is still available.
                        appContext?.let { context ->
                            context.stopService(
                                Intent(
                                    appContext!!,
                                    TripAssistantService::class.java
                                )
                            )
                        }
                    },
                    null
                )
            }
        } else {
            loadItinerary()
        }
    }

    companion object {

        /**
         * The keys and encodings written here must match what onCreate reads back, or onCreate
         * throws.
         */
        fun newInstance(
            itinerary: Itinerary,
            departure: SearchResult,
            destination: SearchResult,
            calendar: Calendar,
            index: Int
        ): Fragment {
            val args = Bundle()

            args.putString(
                "key_itinerary",
                GsonWrapper.getOrCreateGson().toJson(itinerary)
            )
            // Calendar is Serializable, so it is stored as is rather than as JSON.
            args.putSerializable("key_calendar", calendar)

            args.putString("key_departure", toJson2(departure))
            args.putString("key_destination", toJson2(destination))

            args.putInt("key_index", index)

            val fragment = ItineraryDetailFragment()
            return fragment.withArguments(args)
        }
    }
}
