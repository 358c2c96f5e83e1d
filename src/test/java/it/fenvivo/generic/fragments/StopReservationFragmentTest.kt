package it.fenvivo.generic.fragments

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.ReserveStopActivity
import java.time.Clock
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.StandInServers
import unnamed.standins.standIns

/** Booking a stop (ReserveStopActivity): the stops near the user are listed, and a line picked at one of them books it. */
@RunWith(RobolectricTestRunner::class)
class StopReservationFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var servers: StandInServers

    @After
    fun systemClock() {
        servers.network.clock = Clock.system(servers.network.zone)
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!condition() && System.currentTimeMillis() < end)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aStopNearTheUserIsBookedForALine() {
        servers = standIns()
        servers.network.clock = Clock.fixed(ZonedDateTime.of(2030, 1, 7, 10, 0, 0, 0, servers.network.zone).toInstant(), servers.network.zone)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(ReserveStopActivity::class.java).setup().get()
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.2166; longitude = 9.1078; accuracy = 10f; time = System.currentTimeMillis()
        })
        activity.findViewById<View>(R.id.searchButton).performClick()
        val stops = activity.findViewById<RecyclerView>(R.id.stopsList)
        fun named(name: String) = views(stops).firstOrNull { (it as? TextView)?.text == name }
        until { named("Piazza Matteotti") != null }
        generateSequence(named("Piazza Matteotti")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val lines = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RecyclerView>().single()
        until { lines.childCount > 0 }
        lines.getChildAt(0).performClick()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Stop reserved on") == true }
        assertEquals("Stop reserved on Piazza Matteotti - Poetto Poetto at 10:00:00", ShadowToast.getTextOfLatestToast())

        assertEquals("Piazza Matteotti" to "1", servers.transit.reservations.last().let { it.get("stop").asString to it.get("route").asString })
    }
}
