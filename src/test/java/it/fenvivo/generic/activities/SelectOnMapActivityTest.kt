/*
 * Checks that picking a point by moving the map returns a named place. The map camera is moved to
 * a point, the activity shows a name in its primary text, and pressing select finishes the
 * activity with that place as JSON in the "result" extra. Geocoding goes through the
 * NoGeocodingBackend shadow set in @Config.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.view.View
import android.widget.TextView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.start.NoGeocodingBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xms.g.maps.model.LatLng
import unnamed.BottomSheetFragment
import unnamed.fromJson
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until

/** Picking a place on the map (SelectOnMapActivity, as the place search starts it): the point's name comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoGeocodingBackend::class])
class SelectOnMapActivityTest {

    @After
    fun close() = closeAll()

    @Test
    fun theMapCentreIsNamedAndReturned() {
        standIns()
        val activity = open(SelectOnMapActivity::class.java)
        // single() fails the test unless exactly one BottomSheetFragment is attached to the
        // activity.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragment>().single()
        until { fragment.map != null }
        // Moves the camera as a user gesture would, to this point at zoom 16; the latitude
        // asserted below is this point's, so the returned position is the camera target.
        fragment.map.performCameraGesture(LatLng(39.2252, 9.1214), 16f)
        // Select is pressed only after a name has been shown, so the returned place carries it.
        until { activity.findViewById<TextView>(R.id.primary).text.isNotEmpty() }
        activity.findViewById<View>(R.id.select).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = fromJson(shadowOf(activity).resultIntent.getStringExtra("result")!!, SearchResult::class.java)
        assertEquals("Piazza Repubblica", result.primaryText)
        // The tolerance of 1e-9 requires the returned latitude to equal the camera target, not a
        // nearby point.
        assertEquals(39.2252, result.position!!.latitude, 1e-9)
    }
}
