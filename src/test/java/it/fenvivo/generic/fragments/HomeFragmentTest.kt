/*
 * Opens MainActivity as a returning user with location allowed and checks what the home screen
 * offers. home() marks onboarding and the mandatory login as seen, grants both location
 * permissions and enables the GPS provider before the activity starts. locate feeds a GPS fix
 * through the LocationManager shadow. The tests then find shown TextViews by exact text, the
 * BottomSheetFragment holding the map inside HomeFragment, and the fragment in the container, and
 * follow taps into stop times, trip details, lines and the planner. Geocoding goes through the
 * NoGeocodingBackend shadow.
 */
package it.fenvivo.generic.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.PlacesAutocompleteActivity
import it.fenvivo.generic.activities.PlannerActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.start.NoGeocodingBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xms.g.maps.model.LatLng
import unnamed.AppStorage
import unnamed.BottomSheetFragment
import unnamed.RouteFragment
import unnamed.StopTimesFragment
import unnamed.fromJson
import unnamed.standins.atMondayTen
import unnamed.standins.atTen
import unnamed.standins.clickable
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until
import unnamed.standins.views
import unnamed.toJson2

/**
 * The home screen (HomeFragment in MainActivity): the search header, the list of stops near the user with
 * the ticket shops on the map, a long press on the map, and a departure of a stop opened from the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoGeocodingBackend::class])
class HomeFragmentTest {
    /**
     * The current test's Application; the permission grants and the location manager both go
     * through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = closeAll()

    private fun home(): MainActivity {
        // Set before open, because the activity reads these while it starts.
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Enabled so the GPS provider can serve the fixes that locate simulates.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return open(MainActivity::class.java).also { until { true } }
    }

    private fun locate(lat: Double, lon: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
        })

    /**
     * Matches the whole text exactly and only among shown views, so hidden rows or longer labels
     * that contain the text do not count.
     */
    private fun text(activity: Activity, text: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /**
     * The fragment in MainActivity's container, used to tell which screen the taps led to.
     */
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun map(activity: MainActivity) =
        (shown(activity) as HomeFragment).childFragmentManager.fragments.filterIsInstance<BottomSheetFragment>().single()

    @Test
    fun headerOpensPlaceSearchAndItsPickThePlanner() {
        standIns()
        val activity = home()
        // The home header is the action bar's custom view; its id confirms that it is the search
        // title.
        val header = activity.supportActionBar!!.customView
        assertEquals(R.id.tv_title_search, header.id)
        header.performClick()
        // The header starts the place search for a result.
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlacesAutocompleteActivity::class.java.name, search.intent.component!!.className)

        // A place in the form the place search returns, serialized with toJson2 into the "result"
        // extra.
        val place = SearchResult("P1", "Bastione di Saint Remy", "Cagliari", LatLng(39.2172, 9.116), null, "poi").toJson2()
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("result", place))
        // Receiving the place starts the planner, again for a result.
        assertEquals(PlannerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun stopsNearTheUserAreListedWithTheirDistanceAndTheShopsAreOnTheMap() {
        standIns()
        val activity = home()
        // The wait below needs both a stop row reading 168 m from this fix and a shop marker on
        // the map before the assertions run.
        locate(39.2238, 9.1217)
        val map = map(activity)
        until { text(activity, "168 m from you") != null && map.map.markers.any { it.title == "Tabacchi San Benedetto" } }
        // containsAll allows further markers; the stop and both shops must be among them.
        assertTrue(map.map.markers.map { it.title }.containsAll(listOf("Piazza Repubblica", "Tabacchi San Benedetto", "Edicola Via Dante")))

        // The tap on the stop's name opens its stop times in the container.
        clickable(text(activity, "Piazza Repubblica")!!).performClick()
        until { shown(activity) is StopTimesFragment }
        assertTrue(shown(activity) is StopTimesFragment)
    }

    @Test
    fun longPressOnTheMapPlansATripToTheNamedPlaceThere() {
        standIns()
        val activity = home()
        val map = map(activity)
        // The map is set up asynchronously, so the test waits for it before the long press.
        until { map.map != null }
        // A long press at this point; the planner's destination below comes back named, so the
        // point is turned into a named place.
        map.map.performMapLongClick(LatLng(39.2171, 9.1162))
        var planner: Intent? = null
        // The planner starts only after the naming, so the test waits for the start and captures
        // its intent.
        until { shadowOf(activity).nextStartedActivityForResult?.intent?.also { planner = it } != null }
        assertEquals(PlannerActivity::class.java.name, planner!!.component!!.className)
        // The destination is passed as SearchResult JSON in extra_destination.
        val destination = fromJson(planner!!.getStringExtra("extra_destination")!!, SearchResult::class.java)
        assertEquals("Bastione di Saint Remy" to "Cagliari", destination.primaryText to destination.secondaryText)
    }

    @Test
    fun aDepartureOfAStopOpenedFromTheHomeListOpensItsTrip() {
        standIns().atMondayTen()
        val activity = home()
        locate(39.2238, 9.1217)
        until { text(activity, "Piazza Repubblica") != null }
        clickable(text(activity, "Piazza Repubblica")!!).performClick()
        // The first RecyclerView in the stop times view that has at least one row; null while the
        // fragment or its departures are not shown yet.
        fun departures() = (shown(activity) as? StopTimesFragment)?.view?.let { views(it) }
            ?.filterIsInstance<RecyclerView>()?.firstOrNull { it.childCount > 0 }
        until { departures() != null }
        // Tapping the first departure opens TripDetailFragment in the container.
        departures()!!.getChildAt(0).performClick()
        until { shown(activity) is TripDetailFragment }
        assertTrue(shown(activity) is TripDetailFragment)
    }

    @Test
    fun aStopWithNoDeparturesSaysSoOnce() {
        standIns().atTen(6) // a Sunday: line 5, the only one at Piazza Repubblica, runs Monday to Saturday
        val activity = home()
        locate(39.2238, 9.1217)
        until { text(activity, "Piazza Repubblica") != null }
        clickable(text(activity, "Piazza Repubblica")!!).performClick()
        // Counts every shown TextView with this message, so a message shown more than once fails
        // the assertion below.
        fun messages() = views(activity.window.decorView).filterIsInstance<TextView>().count { it.isShown && it.text.toString() == "No departures at the moment" }
        until { messages() > 0 }
        // Exactly one, checked once at least one has appeared.
        assertEquals(1, messages())
    }

    @Test
    fun theLinesTabOpensFromAStopsDepartures() {
        standIns()
        val activity = home()
        locate(39.2238, 9.1217)
        until { text(activity, "Piazza Repubblica") != null }
        clickable(text(activity, "Piazza Repubblica")!!).performClick()
        until { shown(activity) is StopTimesFragment }
        // Switching tabs while stop times are shown must replace them with RouteFragment.
        activity.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemLines
        until { shown(activity) is RouteFragment }
        assertTrue(shown(activity) is RouteFragment)
    }
}
