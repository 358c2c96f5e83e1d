/*
 * Feeds TrackerManager hand-made location fixes along the first itinerary that a PathRequest
 * returns, and records what its listener hears. Before each test, followItinerary plans the trip
 * at a fixed departure time, initialises the manager and loads the itinerary. It then registers
 * the listener and clears what loading already announced, so shown counts only what the fixes
 * cause. After each test the travel is finished. fix() moves a private clock ten seconds ahead for
 * every fix, so each location is newer than the one before.
 */
package it.fenvivo.generic.planner

import android.location.Location
import it.fenvivo.generic.model.planner.tripassistant.tracker.TrackerManager
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Indication
import unnamed.PathRequest
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.standIns
import unnamed.toJson
import java.util.Calendar

/**
 * The trip-tracking engine's rules (job F2): the geofences on the stops of an itinerary planned by the transit
 * stand-in (walk, line 1 from Piazza Matteotti to Poetto Ospedale Marino, walk), entered and left, a stop missed,
 * the last stop of the last ride, a vague fix.
 */
@RunWith(RobolectricTestRunner::class)
class TrackerManagerTest {
    /**
     * Every indication the listener received, in order; tests check its size, its last entry and
     * its status flags.
     */
    private val shown = ArrayList<Indication>()
    /**
     * Counts onStopExited calls, so a test can check that leaving a stop is reported exactly once.
     */
    private var exits = 0
    /**
     * Starting value for the fixes' timestamps; only the steady 10 000 ms step that fix() adds
     * matters.
     */
    private var time = 1_900_000_000_000L
    private lateinit var plan: PathResponse
    /**
     * Listens only for indications and stop exits; approach and interval changes are ignored.
     */
    private val listener = object : TrackerManager.TrackerListener {
        override fun onIndicationChanged(result: Indication) { shown.add(result) }
        override fun onStopExited() { exits++ }
        override fun onStopApproaching() {}
        override fun onIntervalsChanged() {}
    }

    @Before
    fun followItinerary() {
        standIns()
        startWorkManager()
        val at8 = Calendar.getInstance().apply { set(2030, 0, 7, 8, 0) }
        plan = run<PathResponse>(PathRequest(context, matteotti.position!!, poetto.position!!, at8, true))
        TrackerManager.init(context)
        // The first itinerary is handed over in the form toJson gives, which is what loadItinerary
        // takes.
        TrackerManager.getInstance().loadItinerary(toJson(plan.getPlan()!!.itineraries!![0]))
        TrackerManager.getInstance().addListener(listener)
        settle(100)
        // Drops whatever loading the itinerary announced, so every test counts from its first fix.
        shown.clear()
    }

    @After
    fun finish() = TrackerManager.getInstance().finishTravel()

    /**
     * accuracy defaults to 5 m, a precise fix; aVagueFixIsIgnored passes 150 m to get a fix the
     * manager drops.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float = 5f) {
        // Ten seconds per fix, so the fixes come in time order and none is older than the last.
        time += 10_000
        TrackerManager.getInstance().onLocationChanged(Location("gps").apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy; this.time = time
        })
        settle(100)
    }

    @Test
    fun enteringAStopShowsItsIndicationAndLeavingItIsToldOnce() {
        fix(line1[0].first, line1[0].second)
        assertEquals(1, shown.size)
        assertTrue(shown[0].isStatusZero && shown[0].longText!!.contains("Piazza Matteotti - Poetto"))
        fix(39.2168, 9.1082) // 40 m on: out of the stop's 20 m circle
        fix(39.2170, 9.1086)
        // Two fixes outside the circle still give one indication and one exit: the second fix
        // outside reports no further exit.
        assertEquals(1 to 1, shown.size to exits)
    }

    @Test
    fun aMissedStopIsPassedOverAndNeverComesBack() {
        fix(line1[0].first, line1[0].second)
        fix(line1[2].first, line1[2].second) // Largo Carlo Felice missed
        assertTrue(shown[1].longText!!.contains("Viale Diaz"))
        // Coming back to the skipped stop afterwards adds nothing: the count stays at the
        // indications for stops 0 and 2.
        fix(line1[1].first, line1[1].second)
        assertEquals(2, shown.size)
    }

    @Test
    fun theLastStopOfTheLastRideSaysGetOffAndEndsATripWithNoWalkAfter() {
        line1.forEach { fix(it.first, it.second) }
        assertTrue(shown.last().longText!!.contains("Get off here") && shown.last().isStatusFive && !shown.last().isSpecialType())
        fix(poetto.position!!.latitude, poetto.position!!.longitude) // the walk after the ride has no geofence
        assertEquals(6, shown.size)

        // a ride followed from its stop times (the tracker sheet's trip): its last stop ends the trip
        val ride = plan.getPlan()!!.itineraries!![0].legs!![1].stopTimes!!
        // Loads only the ride's last two stop times with its trip, as the tracker sheet follows a
        // single ride; the listener is added again for it.
        TrackerManager.getInstance().loadStopTimes(ArrayList(ride.takeLast(2)), ride[0].trip!!)
        TrackerManager.getInstance().addListener(listener)
        // Fixes at stops 4 and 5, which match those two stop times; at the last one the indication
        // is of the special type that ends the trip.
        fix(line1[4].first, line1[4].second)
        fix(line1[5].first, line1[5].second)
        assertTrue(shown.last().isSpecialType())
    }

    @Test
    fun aVagueFixIsIgnored() {
        // With 150 m accuracy even the first stop gives no indication.
        fix(line1[0].first, line1[0].second, accuracy = 150f)
        assertEquals(0, shown.size)
    }
}
