/*
 * Opens the planner for a destination and an optional departure, both passed as JSON strings in
 * the fragment arguments. newInstance packs those strings, and onCreate decodes them with Gson and
 * seeds the planner. A chosen itinerary goes to the hosting context through
 * OnPlannerFragmentInteractionListener. The host must implement it, and onDetach drops the
 * reference.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.GsonWrapper
import java.util.Calendar

class PlannerResultFragment : PlannerFragment() {
    private var interactionListener: OnPlannerFragmentInteractionListener? = null

    /**
     * This passes the current departure, destination and calendar, and getCalendar() must be
     * non-null by now. Selections after onDetach are ignored because the listener is null.
     */
    override fun onItinerarySelected(itinerary: Itinerary, index: Int) {
        if (interactionListener != null) {
            interactionListener!!.onPlannerItemSelected(itinerary, getDeparture(), getDestination(), getCalendar()!!, index)
        }
    }

    override fun restoreState() {}

    override fun isTimeSwitchVisible(): Boolean {
        return false
    }

    override fun canEditFields(): Boolean {
        return true
    }

    interface OnPlannerFragmentInteractionListener {
        fun onPlannerItemSelected(itinerary: Itinerary?, departure: SearchResult?, destination: SearchResult, cal: Calendar, index: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attachment throw.
        if (context is OnPlannerFragmentInteractionListener) {
            interactionListener = context
        } else {
            throw RuntimeException("$context must implement OnPlannerFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // Nothing is seeded without the destination key. With it, an explicit departure wins and
        // turns on a resumed search. Otherwise the current position is used only when
        // isSessionValid holds, and in any other case no departure is set here.
        if (bundle != null && bundle.containsKey(KEY_DESTINATION_SEARCH_RESULT)) {
            val s: String? = bundle.getString(KEY_DESTINATION_SEARCH_RESULT)
            val destination = GsonWrapper.getOrCreateGson().fromJson(s, SearchResult::class.java)
            setDestination(destination)
            if (bundle.containsKey(KEY_DEPARTURE_SEARCH_RESULT)) {
                val departureString: String = bundle.getString(KEY_DEPARTURE_SEARCH_RESULT)!!
                setDeparture(fromJson(departureString, SearchResult::class.java))
                setResumeSearch(true)
            } else if (isSessionValid) {
                setDeparture(SearchResult.createCurrentPosition())
            }
            setTimeMillis(-123L)
        }
    }

    override fun onDetach() {
        interactionListener = null
        super.onDetach()
    }

    override fun isAutoLocateEnabled(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.map_title)
    }


    companion object {
        private const val KEY_DESTINATION_SEARCH_RESULT = "extra_destination_search_result"
        private const val KEY_DEPARTURE_SEARCH_RESULT = "extra_departure_search_result"

        fun newInstance(destinationSearchResultString: String, departureSearchResultString: String?): Fragment {
            val args = Bundle()
            args.putString(KEY_DESTINATION_SEARCH_RESULT, destinationSearchResultString)
            // A null or empty departure is left out, so onCreate takes the current-position
            // branch.
            if (!departureSearchResultString.isNullOrEmpty()) {
                args.putString(KEY_DEPARTURE_SEARCH_RESULT, departureSearchResultString)
            }
            val fragment = PlannerResultFragment()
            return fragment.withArguments(args)
        }
    }
}
