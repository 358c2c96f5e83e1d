/*
 * Shows one itinerary in report mode and hands it back to the hosting activity when the screen is
 * closed. newInstance packs the itinerary, departure, destination, calendar and optional id into
 * arguments. onCreate unpacks them into the fields, and onViewCreated draws the itinerary and
 * relabels the action button. onCloseRequested passes the same values to the ReportListener that
 * the host must implement, and the fragment holds that listener only between onAttach and
 * onDetach.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.ItineraryFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.GsonWrapper
import java.util.Calendar

class ReportTravelFragment : ItineraryFragment() {

    override fun getItinerary(): Itinerary {
        return itinerary
    }

    /**
     * Does nothing once onDetach has cleared the listener.
     */
    override fun onCloseRequested() {
        if (listener != null) {
            listener!!.onReportRequested(itinerary, departure, destination, calendar, itineraryIdToUpdate)
        }
    }

    private var listener: ReportListener? = null
    /**
     * These lateinit fields are set only in onCreate, so reading them before then throws.
     */
    private lateinit var itinerary: Itinerary
    private lateinit var calendar: Calendar
    private lateinit var departure: SearchResult
    private lateinit var destination: SearchResult
    /**
     * Null when newInstance received a null or empty id.
     */
    private var itineraryIdToUpdate: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ReportListener fails at attach time rather than when the
        // report is sent.
        if (context is ReportListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // All four required keys must be present or creation throws; the id key is optional.
        if (hasArguments("key_itinerary", "key_calendar", "key_departure", "key_destination")) {
            val args = arguments!!
            val jItinerary = args.getString("key_itinerary")
            // Uses the shared Gson from GsonWrapper, the same one newInstance used to write the
            // itinerary.
            itinerary = GsonWrapper.getOrCreateGson().fromJson(jItinerary, Itinerary::class.java)
            val jCalendar = args.getSerializable("key_calendar")
            // newInstance stores the calendar as a Serializable, so it is cast back here.
            calendar = jCalendar as Calendar
            val jDeparture = args.getString("key_departure")!!
            val jDestination = args.getString("key_destination")!!
            departure = fromJson(jDeparture, SearchResult::class.java)
            destination = fromJson(jDestination, SearchResult::class.java)
            itineraryIdToUpdate = args.getString("key_itinerary_id_to_update")
        } else
            throw RuntimeException("Parametro mancante!!")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already in the menu and adds none.
        menu.clear()
    }

    override fun onRetryTask(task: String, errorCode: Int) {
    }

    override fun getScreenName(): String {
        return "segnala viaggio"
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops onCloseRequested from calling into a detached activity.
        listener = null
    }

    override fun cancelPendingWork() {

    }

    override fun onResume() {
        super.onResume()
        val title = R.string.title_report
        setTitleRes(title)
        UiHelper.setActivityTitleRes(lifecycleActivity, title)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        drawItinerary(this.itinerary)
        renderItinerary(itinerary)
        (requireView().findViewById(R.id.actionButton)  as AppCompatButton).setText(R.string.lbl_report)
        requireView().findViewById<AppCompatButton>(R.id.actionButton).visibility = View.VISIBLE
    }

    interface ReportListener {

        fun onReportRequested(
            itinerary: Itinerary,
            departure: SearchResult,
            destination: SearchResult,
            calendar: Calendar,
            itineraryIdToUpdate: String?
        )
    }

    companion object {

        fun newInstance(
            itinerary: Itinerary,
            departure: SearchResult,
            destination: SearchResult,
            calendar: Calendar,
            itineraryIdToUpdate: String? = null
        ): Fragment {
            val args = Bundle()
            args.putString("key_itinerary", GsonWrapper.getOrCreateGson().toJson(itinerary))
            args.putSerializable("key_calendar", calendar)
            args.putString("key_departure", toJson(departure))
            args.putString("key_destination", toJson(destination))
            // An empty id is treated like null and left out of the arguments.
            if (!itineraryIdToUpdate.isNullOrEmpty())
                args.putString("key_itinerary_id_to_update", itineraryIdToUpdate)
            return ReportTravelFragment().withArguments(args)
        }
    }
}
