/*
 * Drives a problem report end to end: it loads the routes, opens line L1 in MainActivity, follows
 * the share menu item to the report screen, and sends first an empty report, then a written one.
 * The empty report must only set an error on the message field. The written one must show a
 * MessageDialogFragment and add exactly one complaint, carrying the message and route, to the
 * transit server's list.
 */
package unnamed

import android.view.View
import android.widget.EditText
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.fragments.TripDetailFragment
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.standins.closeAll
import unnamed.standins.context
import unnamed.standins.open
import unnamed.standins.run
import unnamed.standins.standIns
import unnamed.standins.until

/** Reporting a problem on a line from its detail (TripDetailFragment's share item, TripResultSearchFragment). */
@RunWith(RobolectricTestRunner::class)
class TripResultSearchFragmentTest {

    @After
    fun close() = closeAll()

    @Test
    fun anEmptyReportIsRefusedAndAWrittenOneIsSentAndConfirmed() {
        val servers = standIns()
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        val activity = open(MainActivity::class.java)
        // The route list comes from a real request run on the app's executor. The !! and first
        // calls fail the test if the results are missing or hold no route with id L1.
        val line = run<RoutesResponse>(RoutesRequest(context, 3)).results!!.first { it.routeId == "L1" }
        activity.onRouteSelected(line, "Poetto")
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)
        until { shown() is TripDetailFragment }
        shadowOf(activity).clickMenuItem(R.id.menu_share)
        until { shown() is TripResultSearchFragment }
        // The servers live for the whole JVM, so earlier tests may have left complaints there.
        // Counting them here makes the check at the end relative to this test.
        val complaints = servers.transit.complaints.size

        activity.findViewById<View>(R.id.btn_send_report).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.et_report_message).error)
        activity.findViewById<EditText>(R.id.et_report_message).setText("The 8:20 did not stop")
        activity.findViewById<View>(R.id.btn_send_report).performClick()
        until { shown() is MessageDialogFragment }

        assertTrue(shown() is MessageDialogFragment)
        assertEquals(complaints + 1, servers.transit.complaints.size)
        assertEquals("The 8:20 did not stop" to "1", servers.transit.complaints.last().let { it.get("message").asString to it.get("route").asString })
    }
}
