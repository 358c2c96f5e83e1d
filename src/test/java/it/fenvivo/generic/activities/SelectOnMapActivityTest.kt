package it.fenvivo.generic.activities

import android.app.Activity
import android.os.Looper
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xms.g.maps.model.LatLng
import unnamed.BottomSheetFragment
import unnamed.NoGeocoderService
import unnamed.fromJson
import unnamed.standins.standIns

/** Picking a place on the map (SelectOnMapActivity, as the place search starts it): the point's name comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoGeocoderService::class])
class SelectOnMapActivityTest {

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        } while (!condition() && System.currentTimeMillis() < end)
    }

    @Test
    fun theMapCentreIsNamedAndReturned() {
        standIns()
        val activity = Robolectric.buildActivity(SelectOnMapActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragment>().single()
        until { fragment.map != null }
        fragment.map.performCameraGesture(LatLng(39.2252, 9.1214), 16f)
        until { activity.findViewById<android.widget.TextView>(R.id.primary).text.isNotEmpty() }
        activity.findViewById<android.view.View>(R.id.select).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = fromJson(shadowOf(activity).resultIntent.getStringExtra("result")!!, SearchResult::class.java)
        assertEquals("Piazza Repubblica", result.primaryText)
        assertEquals(39.2252, result.position!!.latitude, 1e-9)
    }
}
