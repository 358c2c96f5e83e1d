package it.fenvivo.generic.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.GsonWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.standins.context
import unnamed.standins.standIns

/** Place search (PlacesAutocompleteActivity on the app's own places endpoint): typed text lists places, a pick returns it framed. */
@RunWith(RobolectricTestRunner::class)
class PlacesAutocompleteActivityTest {

    private fun settle(activity: Activity, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
    }

    @Test
    fun typedSearchListsPlacesAndPickReturnsPositionAndViewport() {
        standIns()
        val controller = Robolectric.buildActivity(PlacesAutocompleteActivity::class.java,
            PlacesAutocompleteActivity.createIntent(context, true, false)).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.listViewSuggest)
        activity.findViewById<EditText>(R.id.et_place_input).setText("bastione")
        fun row(text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<android.widget.TextView>(R.id.tv_title)?.text == text }
        settle(activity) { list.layout(0, 0, 1000, 2000); row("Bastione di Saint Remy") != null }
        row("Bastione di Saint Remy")!!.performClick()
        settle(activity) { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = GsonWrapper.getOrCreateGson().fromJson(
            shadowOf(activity).resultIntent.getStringExtra("result"), SearchResult::class.java)
        assertEquals(39.2172, result.position!!.latitude, 1e-6)
        assertNotNull(result.viewport)
    }
}
