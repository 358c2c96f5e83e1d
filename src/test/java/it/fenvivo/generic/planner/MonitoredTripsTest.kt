/*
 * Follows monitored trips through the planner. An itinerary reported from the planner must be
 * saved on the server, listed under My trips and then deleted. A trip saved on the server must be
 * re-planned and reported again under the same id. The helpers read the server's saved itineraries
 * over http and lay out the My trips list. They also send a crowding report through
 * SignalCrowdActivity, which the test builds from the intent the planner started.
 * NoGeocodingBackend is installed as a shadow for both tests.
 */
package it.fenvivo.generic.planner

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.PlannerActivity
import it.fenvivo.generic.activities.SignalCrowdActivity
import it.fenvivo.generic.start.NoGeocodingBackend
import it.fenvivo.generic.views.SmartRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.MessageDialogFragment
import unnamed.ReportTravelFragment
import unnamed.TripSummaryFragment
import unnamed.standins.http
import unnamed.standins.standIns

/**
 * Crowding reports and monitored trips through the planner host (jobs I1, I2): an itinerary reported from the planner
 * is saved at the transit stand-in (SignalCrowdActivity), listed (MyItinerariesFragment), summarised and deleted
 * (TripSummaryFragment), re-planned (PlannerTripFragment) and reported again (ReportTravelFragment), which updates it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoGeocodingBackend::class]) // a phone without a geocoder: the app asks the geocoding API
class MonitoredTripsTest {

    /**
     * The raw response body, the second of http's pair, which the tests compare as text.
     */
    private fun saved() = http("GET", "https://transit-api.example/api/v1/schedules/itineraries/").second

    /**
     * null until the My trips screen and its list exist.
     */
    private fun PlannerActivity.trips() = findViewById<SmartRecyclerView>(R.id.recyclerMyTrips)?.recyclerView

    /**
     * Lays the list out at a fixed size so its holders are bound. It keeps only views containing
     * layout_path, which leaves out other row kinds and positions without a bound holder.
     */
    private fun PlannerActivity.rows(): List<View> {
        val list = trips()!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.takeIf { v -> v.findViewById<View>(R.id.layout_path) != null } }
    }

    /** The report in front sent: the crowding screen the planner opens, confirmed. */
    private fun PlannerActivity.report() {
        findViewById<View>(R.id.actionButton).performClick()
        // Only this started activity is expected, and it must be the crowding screen.
        val started = shadowOf(this).nextStartedActivity
        assertEquals(SignalCrowdActivity::class.java.name, started.component!!.className)
        // Built from the planner's own intent, so the screen gets the itinerary it was started
        // for.
        val crowd = Robolectric.buildActivity(SignalCrowdActivity::class.java, started).setup().get()
        crowd.findViewById<View>(R.id.confirm).performClick()
        // The report counts as answered once a MessageDialogFragment has been added.
        settleUntil { crowd.supportFragmentManager.fragments.any { it is MessageDialogFragment } }
    }

    private fun PlannerActivity.myTrips(): List<View> {
        // The list fills in the background, so the wait is on its adapter being attached.
        shadowOf(this).clickMenuItem(R.id.itemMyTrips)
        settleUntil { trips()?.adapter != null }
        return rows()
    }

    @Test
    fun anItineraryReportedFromThePlannerIsSavedListedAndDeleted() {
        standIns()
        val planner = planner(poetto).get()
        // Report mode is chosen before planning, so the picked itinerary opens in
        // ReportTravelFragment rather than the trip view.
        shadowOf(planner).clickMenuItem(R.id.itemReportCrowding)
        planner.choose(R.id.departureEdit, matteotti)
        planner.findViewById<View>(R.id.searchButton).performClick()
        settleUntil { planner.findViewById<RecyclerView>(R.id.recyclerview).adapter != null }
        planner.itineraryRows().first().performClick()
        settle(100)
        assertTrue(planner.supportFragmentManager.fragments.single() is ReportTravelFragment)
        planner.report()
        // The saved itinerary must name the transit trip of the first result.
        assertTrue(saved().contains("\"transit_trip_id\":\"L1-0-0800\""))

        planner.myTrips().single().performClick()
        settle(100)
        assertTrue(planner.supportFragmentManager.fragments.single() is TripSummaryFragment)
        // Deleting asks for confirmation, which the dialog's positive button gives.
        shadowOf(planner).clickMenuItem(R.id.menu_delete_trip)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's list empties first, then the screen's list has to follow.
        settleUntil { saved() == "{\"results\":[]}" }
        settleUntil { planner.trips()?.adapter?.itemCount == 0 }
        assertEquals("{\"results\":[]}", saved())
        assertEquals(0, planner.rows().size)
    }

    @Test
    fun aMonitoredTripIsReplannedAndReportedAgain() {
        standIns()
        // The trip is saved straight on the server, and its id (IT followed by digits) is read
        // from the response to check later.
        val id = Regex("\"id\":\"(IT\\d+)\"").find(http("POST", "https://transit-api.example/api/v1/schedules/itineraries/",
            """{"itinerary_id": "L1-0-0820:S101-S106", "fromPlace": "39.2166,9.1078", "toPlace": "39.2045,9.1575", "date": "2030-01-07", "time": "08:20"}""").second)!!.groupValues[1]
        val planner = planner(poetto).get()
        planner.myTrips().single().performClick()
        settle(100)
        planner.findViewById<View>(R.id.actionButton).performClick() // re-plan: the trip's ends found again, then searched
        settleUntil { planner.itineraryRows().isNotEmpty() }
        // The first search's adapter is kept, so the wait below can tell when a new search has
        // replaced it.
        val first = planner.findViewById<RecyclerView>(R.id.recyclerview).adapter
        planner.planner().evaluateTimeUi(9, 0, 2030, 1, 7) // a later ride
        repeat(2) { planner.findViewById<View>(R.id.searchButton).performClick() } // the first tap hides the results
        // Identity comparison (!==): any newly attached adapter ends the wait, even one with the
        // same rows.
        settleUntil { planner.findViewById<RecyclerView>(R.id.recyclerview).adapter !== first }
        planner.itineraryRows().first().performClick()
        settle(100)
        assertTrue(planner.supportFragmentManager.fragments.single() is ReportTravelFragment)
        planner.report()
        // The updated entry must keep the same id and trip_id but name the later transit trip.
        // saved() doubles as the failure message.
        assertTrue(saved(), saved().contains("{\"id\":\"$id\",\"trip_id\":\"$id\",\"transit_trip_id\":\"L1-0-0900\""))
    }
}
