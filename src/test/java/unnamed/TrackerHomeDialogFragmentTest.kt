/*
 * Drives the flow that starts from the launcher shortcut. The shortcut's intent is read from the
 * manifest's shortcuts XML and used to open ShortcutTrackerActivity, and a simulated GPS fix lets
 * the sheet list stops. Tapping a stop shows a StopTimesFragment of departures. Tapping a
 * departure sets the sheet's trip, but the trip assistant starts only after the conditions
 * checkbox is ticked, and the tracker activity then finishes.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.ShortcutTrackerActivity
import it.fenvivo.generic.activities.TripAssistantActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import unnamed.standins.atMondayTen
import unnamed.standins.clickable
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until
import unnamed.standins.views

/**
 * The tracker sheet (TrackerHomeDialogFragment) from the launcher's tracker shortcut: a stop near the
 * user, then one of its departures, starts the trip assistant once the user has accepted the conditions.
 */
@RunWith(RobolectricTestRunner::class)
class TrackerHomeDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = closeAll()

    /** The intent of the shortcut that the manifest gives the launcher, as the launcher reads it. */
    private fun shortcut(): Intent {
        // The launcher component's meta-data holds, under android.app.shortcuts, the resource id
        // of the shortcuts XML.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        val xml = app.packageManager.getActivityInfo(launcher, PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts")
        val parser = app.resources.getXml(xml)
        val android = "http://schemas.android.com/apk/res/android"
        // Scans to the first intent tag and builds an explicit Intent from its action,
        // targetPackage and targetClass attributes, read in the android namespace. If no intent
        // tag is found, the test fails.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "intent") {
                return Intent(parser.getAttributeValue(android, "action"))
                    .setClassName(parser.getAttributeValue(android, "targetPackage"), parser.getAttributeValue(android, "targetClass"))
            }
        }
        throw AssertionError("no shortcut")
    }

    @Test
    fun shortcutStopAndDepartureStartTheTripAssistant() {
        standIns().atMondayTen()
        // Permissions are granted and GPS is enabled before the activity opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val intent = shortcut()
        assertEquals(ShortcutTrackerActivity::class.java.name, intent.component!!.className)
        val activity = open(ShortcutTrackerActivity::class.java, intent)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.2238; longitude = 9.1217; accuracy = 10f; time = System.currentTimeMillis()
        })
        val sheet = activity.supportFragmentManager.findFragmentByTag("TrackerHomeDialogFragment") as TrackerHomeDialogFragment
        // rows() collects the displayed children of every RecyclerView in the sheet. stop()
        // searches their descendant views for the text Piazza Repubblica and is null until that
        // stop is shown.
        fun rows() = views(sheet.requireView()).filterIsInstance<RecyclerView>().flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) } }
        fun stop() = rows().flatMap { views(it) }.firstOrNull { (it as? TextView)?.text == "Piazza Repubblica" }

        until { stop() != null }
        // The click goes to the view that clickable returns for the matched text view.
        clickable(stop()!!).performClick()
        // The list counts as ready only when StopTimesFragment is the last child fragment and rows
        // are shown, so the first row tapped next belongs to its list.
        until { sheet.childFragmentManager.fragments.lastOrNull() is StopTimesFragment && rows().isNotEmpty() }
        rows().first().performClick()
        // without the accepted conditions the departure starts nothing
        until { sheet.trip != null }
        // The trip is already set, which shows the tap was handled, so no started activity here
        // means the departure started nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        sheet.requireView().findViewById<CheckBox>(R.id.conditionsCheckBox).performClick()
        // The same first departure is tapped again, now with the checkbox ticked.
        rows().first().performClick()
        until { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(TripAssistantActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After handing off to the trip assistant, the tracker activity finishes.
        assertTrue(activity.isFinishing)
    }
}
