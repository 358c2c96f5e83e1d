/*
 * Shows live trip guidance for either a planner itinerary or a trip followed from a departure
 * stop, both passed in as JSON extras. Each path shows a TripAssistantFragment and starts
 * TripAssistantService with the same data. The companion flag finishOnResume is shared by every
 * instance. When it is set, the next onResume stops the service and closes the task. onNewIntent
 * starts a new trip only while the flag is set, and it clears the flag first, so the onResume that
 * follows keeps the new trip open.
 */
package it.fenvivo.generic.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.TripAssistantFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.services.TripAssistantService
import it.fenvivo.generic.utils.GsonWrapper
import java.util.ArrayList
import unnamed.Itinerary
import unnamed.StopTime2
import unnamed.Trip3
import unnamed.fromJson
import unnamed.toJson

class TripAssistantActivity : BaseActivity(), TripAssistantFragment.FragmentInteractionListener {

    /** Static launcher methods for activity start. */
    companion object {

        // When set, the next resume stops the trip service and closes the task.
        var finishOnResume: Boolean = false
            set(value) { field = value }

        /**
         * The stop-time list is encoded with Gson as a JSON array; onCreate and onNewIntent read
         * it back with a TypeToken so the elements stay StopTime2.
         */
        fun createStopTimesIntent(ctx: Context, departureStopId: String, trip: Trip3, stopTimes: ArrayList<StopTime2>): Intent {
            val intent = Intent(ctx, TripAssistantActivity::class.java)
            intent.putExtra("key_departure_stop_id", departureStopId)
            intent.putExtra("key_stop_times", GsonWrapper.getOrCreateGson().toJson(stopTimes))
            intent.putExtra("key_trip", GsonWrapper.getOrCreateGson().toJson(trip))
            return intent
        }

        /**
         * Uses the toJson helper rather than GsonWrapper directly, and these extras are decoded
         * with the matching fromJson helper.
         */
        fun createItineraryIntent(ctx: Context, departure: SearchResult, destination: SearchResult, itinerary: Itinerary): Intent {
            val intent = Intent(ctx, TripAssistantActivity::class.java)
            intent.putExtra("key_itinerary", toJson(itinerary))
            intent.putExtra("key_departure", toJson(departure))
            intent.putExtra("key_destination", toJson(destination))
            return intent
        }

        fun startStopTimes(ctx: Context, departureStopId: String, trip: Trip3,
                           stopTimes: ArrayList<StopTime2>) {
            ctx.startActivity(createStopTimesIntent(ctx, departureStopId, trip, stopTimes))
        }

        fun startItinerary(ctx: Context, departure: SearchResult, destination: SearchResult, itinerary: Itinerary) {
            ctx.startActivity(createItineraryIntent(ctx, departure, destination, itinerary))
        }

    }

    override fun getFragmentLayoutId(): Int = R.id.flMainContainer

    override fun shouldShowHomeButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_assistant)

        // Hides the title in the action bar.
        supportActionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE)
        // The itinerary mode needs all three extras, since they are force-unwrapped below.
        if (intent != null && intent.hasExtra("key_itinerary") && intent.hasExtra("key_departure")
                && intent.hasExtra("key_destination")) {
            // The flag is static and can be left set by an earlier instance; without this reset,
            // the first onResume would close the trip that is just being started.
            finishOnResume = false
            val json = intent.getStringExtra("key_itinerary")!!
            val jsonDeparture = intent.getStringExtra("key_departure")!!
            val jsonDestination = intent.getStringExtra("key_destination")!!
            val itinerary = fromJson(json, Itinerary::class.java)
            startItineraryTrip(fromJson(jsonDeparture, SearchResult::class.java),
                    fromJson(jsonDestination, SearchResult::class.java), itinerary)
        } else if (intent != null && intent.hasExtra("key_departure_stop_id") && intent.hasExtra("key_stop_times")
                && intent.hasExtra("key_trip")) {
            finishOnResume = false
            val jsonStopTimes = intent.getStringExtra("key_stop_times")
            val jsonTrip = intent.getStringExtra("key_trip")
            val trip = GsonWrapper.getOrCreateGson().fromJson(jsonTrip, Trip3::class.java)
            val itemsType = object : TypeToken<ArrayList<StopTime2>>() {}.type
            val stopTimes = GsonWrapper.getOrCreateGson().fromJson<ArrayList<StopTime2>>(jsonStopTimes, itemsType) as ArrayList<StopTime2>
            val departureStopId = intent.getStringExtra("key_departure_stop_id")!!
            // Drops the stop times before the departure stop.
            val iterator = stopTimes.listIterator()
            while (iterator.hasNext()) {
                val stt = iterator.next()
                if (stt.stop?.stopId == departureStopId) {
                    break
                } else {
                    iterator.remove()
                }
            }
            startTripFromStop(departureStopId, trip, stopTimes)
        }
    }

    /**
     * finishAndRemoveTask also removes the task from recents on Lollipop and later; older versions
     * can only finish.
     */
    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            finishOnResume = false
            stopService(Intent(this, TripAssistantService::class.java))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finish()
            } else {
                finishAndRemoveTask()
            }
        }
    }

    /**
     * onNewIntent runs before onResume, so clearing the flag here keeps onResume from closing the
     * activity that has just received a new trip. When the flag is not set, the new intent is
     * ignored and the running trip continues.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (finishOnResume) {
            finishOnResume = false
            // The flag is already cleared, so a null intent leaves the current screen open without
            // starting a new trip.
            if (intent == null) {
                return
            } else if (intent.hasExtra("key_itinerary") && intent.hasExtra("key_departure")
                    && intent.hasExtra("key_destination")) {
                val json = intent.getStringExtra("key_itinerary")!!
                val jsonDeparture = intent.getStringExtra("key_departure")!!
                val jsonDestination = intent.getStringExtra("key_destination")!!
                val itinerary = fromJson(json, Itinerary::class.java)
                startItineraryTrip(fromJson(jsonDeparture, SearchResult::class.java),
                        fromJson(jsonDestination, SearchResult::class.java), itinerary)
            } else if (intent.hasExtra("key_trip") && intent.hasExtra("key_stop_times")
                    && intent.hasExtra("key_departure_stop_id")) {
                val jsonStopTimes = intent.getStringExtra("key_stop_times")
                val jsonTrip = intent.getStringExtra("key_trip")
                val trip = GsonWrapper.getOrCreateGson().fromJson(jsonTrip, Trip3::class.java)
                val itemsType = object : TypeToken<ArrayList<StopTime2>>() {}.type
                val stopTimes = GsonWrapper.getOrCreateGson().fromJson<ArrayList<StopTime2>>(jsonStopTimes, itemsType) as ArrayList<StopTime2>
                val departureStopId = intent.getStringExtra("key_departure_stop_id")!!
                // Drops the stop times before the departure stop.
                val iterator = stopTimes.listIterator()
                while (iterator.hasNext()) {
                    val stt = iterator.next()
                    if (stt.stop?.stopId == departureStopId) {
                        break
                    } else {
                        iterator.remove()
                    }
                }
                startTripFromStop(departureStopId, trip, stopTimes)
            }
        }
    }

    /** Replaces the fragment and starts the service. */
    private fun startItineraryTrip(pDeparture: SearchResult, pDestination: SearchResult, pItinerary: Itinerary) {
        showScreen(TripAssistantFragment.newItineraryInstance(pItinerary, pDeparture, pDestination), false)
        TripAssistantService.startFromPlanner(this, pItinerary, pDeparture, pDestination)
    }

    /**
     * Unlike the intent path, the stop times are passed on untrimmed, and the stop must have a
     * non-null stopId or the force-unwrap throws.
     */
    override fun onTrackerParamsSelected(departureStop: Stop, trip: Trip3, stopTimes: ArrayList<StopTime2>) {
        showScreen(TripAssistantFragment.newStopTimesInstance(departureStop.stopId!!, trip, stopTimes), false)
        TripAssistantService.startFromHome(this, departureStop.stopId!!, trip, stopTimes)
    }

    /** Replaces the fragment and starts the service. */
    private fun startTripFromStop(pDepartureStopId: String, pTrip: Trip3, pStopTimes: ArrayList<StopTime2>) {
        showScreen(TripAssistantFragment.newStopTimesInstance(pDepartureStopId, pTrip, pStopTimes), false)
        TripAssistantService.startFromHome(this, pDepartureStopId, pTrip, pStopTimes)
    }

    /**
     * findViewById returns null when the layout has no view with this id.
     */
    override fun getToolbar(): Toolbar? {
        return findViewById<Toolbar>(R.id.toolbar)
    }

}
