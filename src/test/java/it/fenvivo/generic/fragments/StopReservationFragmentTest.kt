/*
 * Books a stop from ReserveStopActivity with location permission granted and a GPS location
 * injected after the activity opens. The test taps search and waits for a row with the expected
 * stop's name, then taps it. It picks the first line in the dialog that appears and waits for the
 * confirmation toast. Finally it checks the toast text and the last reservation recorded by the
 * transit server that standIns().atMondayTen() returns.
 */
package it.fenvivo.generic.fragments

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.ReserveStopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.standins.atMondayTen
import unnamed.standins.clickable
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until
import unnamed.standins.views

/** Booking a stop (ReserveStopActivity): the stops near the user are listed, and a line picked at one of them books it. */
@RunWith(RobolectricTestRunner::class)
class StopReservationFragmentTest {
    /**
     * The Robolectric application, used to grant permissions and reach the location manager's
     * shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = closeAll()

    @Test
    fun aStopNearTheUserIsBookedForALine() {
        // servers is kept so the reservation the app sent can be read back at the end.
        val servers = standIns().atMondayTen()
        // Granted before the activity opens, so its permission checks already find it in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The GPS provider is switched on so the simulated location below comes from an enabled
        // provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = open(ReserveStopActivity::class.java)
        // The location is sent after open, so it reaches whatever the activity registered. Its
        // coordinates are those of matteotti in Journeys.kt.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.2166; longitude = 9.1078; accuracy = 10f; time = System.currentTimeMillis()
        })
        activity.findViewById<View>(R.id.searchButton).performClick()
        val stops = activity.findViewById<RecyclerView>(R.id.stopsList)
        // named scans every view under the list for a TextView with exactly that text. It gives
        // null until the list has loaded.
        fun named(name: String) = views(stops).firstOrNull { (it as? TextView)?.text == name }
        until { named("Piazza Matteotti") != null }
        clickable(named("Piazza Matteotti")!!).performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // single() requires the dialog to hold exactly one RecyclerView, which is the list of
        // lines.
        val lines = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RecyclerView>().single()
        until { lines.childCount > 0 }
        lines.getChildAt(0).performClick()
        // The wait checks only the prefix, so the full comparison below fails with both texts
        // shown.
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Stop reserved on") == true }

        assertEquals("Stop reserved on Piazza Matteotti - Poetto Poetto at 10:00:00", ShadowToast.getTextOfLatestToast())
        // The last reservation must carry the stop's name and route "1", both read as strings.
        assertEquals("Piazza Matteotti" to "1", servers.transit.reservations.last().let { it.get("stop").asString to it.get("route").asString })
    }
}
