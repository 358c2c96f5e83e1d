/*
 * Runs PlannerActivity end to end. Each test calls standIns, builds the activity for a destination
 * through planner, sets the departure with choose, clicks search and waits with settleUntil.
 * Results are read back as each itinerary row's bus-line label. The tests cover replacing the
 * destination, a place with no itinerary and its empty message, and the buy button leading to a
 * product search that shows the trip's two ends. They also cover the options fragment, whose mode
 * choices are written to AppStorage and shown again when it reopens.
 */
package it.fenvivo.generic.planner

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import it.fenvivo.generic.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppStorage
import unnamed.OptionsFragment
import unnamed.standins.context
import unnamed.standins.standIns

/**
 * Planning a journey (job E1) and the planner's options (E3): PlannerActivity with PlannerResultFragment, its places
 * handed as the place search hands them, PathRequest to the transit stand-in, SuggestedPathAdapter's rows.
 */
@RunWith(RobolectricTestRunner::class)
class PlannerActivityTest {

    private fun lines(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.busText).text.toString() }

    @Test
    fun twoDestinationsGiveTheirOwnItineraries() {
        standIns()
        val planner = planner(poetto).get()
        planner.choose(R.id.departureEdit, matteotti)
        planner.findViewById<View>(R.id.searchButton).performClick()
        // Waits only for the recycler view to get an adapter. The next test relies on this also
        // holding when the search returns no rows.
        settleUntil { planner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).adapter != null }
        assertEquals(listOf("1"), lines(planner.itineraryRows()))

        planner.choose(R.id.destinationEdit, brotzu)
        planner.findViewById<View>(R.id.searchButton).performClick()
        // The adapter is already set after the first search, so this waits for rows that differ
        // from the first result.
        settleUntil { planner.itineraryRows().let { it.isNotEmpty() && lines(it) != listOf("1") } }
        assertEquals(listOf("5"), lines(planner.itineraryRows()).distinct())
        assertEquals("Piazza Matteotti, Cagliari" to "Ospedale Brotzu, Cagliari",
            planner.findViewById<TextView>(R.id.departureEdit).text.toString() to planner.findViewById<TextView>(R.id.destinationEdit).text.toString())
    }

    @Test
    fun aMissingPlaceAndNoItineraryShowTheirMessages() {
        standIns()
        val planner = planner(place("Nuoro", 40.3209, 9.3306)).get()
        // With only the destination set, search stays disabled.
        assertFalse(planner.findViewById<View>(R.id.searchButton).isEnabled) // no departure yet

        planner.choose(R.id.departureEdit, matteotti)
        planner.findViewById<View>(R.id.searchButton).performClick()
        settleUntil { planner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).adapter != null }
        assertEquals(0, planner.itineraryRows().size)
        // The empty view is taken as the last child of resultsList. Its first child is cast to
        // TextView, so reordering that layout breaks these casts.
        val empty = planner.findViewById<View>(R.id.resultsList).let { list -> (list as android.view.ViewGroup).getChildAt(list.childCount - 1) }
        assertTrue(empty.isShown && (empty as android.view.ViewGroup).getChildAt(0).let { it as TextView }.text == context.getString(R.string.generic_no_data))
    }

    @Test
    fun buyingFromThePlannerSearchesTheProductsOfTheTrip() {
        standIns()
        val planner = planner(poetto).get()
        planner.choose(R.id.departureEdit, matteotti)
        planner.findViewById<View>(R.id.searchButton).performClick()
        settleUntil { planner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).adapter != null }
        planner.findViewById<View>(R.id.buyButton).performClick()
        // The ?. makes a missing view give null, which keeps the wait going until the list is
        // shown.
        settleUntil { planner.findViewById<TextView>(R.id.tv_search_empty)?.visibility == View.GONE }
        assertEquals("Piazza Matteotti, Cagliari" to "Poetto, Cagliari",
            planner.findViewById<TextView>(R.id.tv_search_departure).text.toString() to planner.findViewById<TextView>(R.id.tv_search_destination).text.toString())
        // line 1's three products, under the list's header
        assertEquals(4, planner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_search_results).adapter!!.itemCount)
    }

    @Test
    fun theOptionsOpenFromThePlannerAndKeepTheirChoices() {
        standIns()
        val controller = planner(poetto)
        val planner = controller.get()
        planner.findViewById<View>(R.id.optionsButton).performClick()
        settle(100)
        // single() throws unless exactly one fragment is attached, so this also checks that no
        // other fragment is present.
        assertTrue(planner.supportFragmentManager.fragments.single() is OptionsFragment)
        planner.findViewById<CheckBox>(R.id.secondModeCheckBox).performClick()
        planner.findViewById<View>(R.id.rememberSwitch).performClick()
        planner.onBackPressed()
        settle(100)
        // Ticking the second mode with the remember switch on must store 6 as the preferred-modes
        // value once the fragment closes.
        assertEquals(6, AppStorage.getInstance().preferredModes)

        planner.findViewById<View>(R.id.optionsButton).performClick()
        settle(100)
        // After reopening, both the first and second mode boxes are ticked, matching the choice
        // stored before.
        assertTrue(planner.findViewById<CheckBox>(R.id.firstModeCheckBox).isChecked && planner.findViewById<CheckBox>(R.id.secondModeCheckBox).isChecked)
    }
}
