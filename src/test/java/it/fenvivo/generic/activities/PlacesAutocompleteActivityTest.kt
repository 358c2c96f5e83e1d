/*
 * Drives the place search screen end to end: it types a query into the input field, waits until a
 * row with the expected place name appears in the suggestions list, taps the clickable view
 * holding that row, and then checks the result the activity finishes with. The chosen place comes
 * back as JSON under the "result" extra, which is decoded into a SearchResult so its position and
 * viewport can be checked.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.fromJson
import unnamed.standins.clickable
import unnamed.standins.closeAll
import unnamed.standins.context
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until
import unnamed.standins.views

/** Place search (PlacesAutocompleteActivity on the app's own places endpoint): typed text lists places, a pick returns it framed. */
@RunWith(RobolectricTestRunner::class)
class PlacesAutocompleteActivityTest {

    @After
    fun close() = closeAll()

    @Test
    fun typedSearchListsPlacesAndPickReturnsPositionAndViewport() {
        standIns()
        // createIntent gets the booleans true and false as they stand; the test relies only on the
        // intent that results, not on what the flags select.
        val activity = open(PlacesAutocompleteActivity::class.java, PlacesAutocompleteActivity.createIntent(context, true, false))
        val list = activity.findViewById<RecyclerView>(R.id.listViewSuggest)
        activity.findViewById<EditText>(R.id.et_place_input).setText("bastione")
        // Declared as a function rather than a value, so each wait and the later click look at the
        // list as it is at that moment, not as it was before results arrived.
        fun place() = views(list).firstOrNull { (it as? TextView)?.text == "Bastione di Saint Remy" }
        until { place() != null }
        clickable(place()!!).performClick()
        // The pick finishes the activity asynchronously, so its result code and intent are read
        // only once it reports that it is finishing.
        until { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The extra is parsed with fromJson into the same SearchResult type the caller decodes, so
        // a change to its JSON shape fails here.
        val result = fromJson(shadowOf(activity).resultIntent.getStringExtra("result")!!, SearchResult::class.java)
        assertEquals(39.2172, result.position!!.latitude, 1e-6)
        assertNotNull(result.viewport)
    }
}
