/*
 * Reaches the route search in MainActivity through the tickets tab, the catalogue and its cart,
 * then works its place fields and its vendor list. The place fields are filled without running the
 * place search. pick clicks a field, takes the activity started for a result, and answers it with
 * a SearchResult encoded as JSON under "result", the same form the place search returns. The
 * second test goes from the route search's Cancel to a vendor and checks the intent of the product
 * it opens.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xms.g.maps.model.LatLng
import unnamed.toJson2

/**
 * Guards the ticket searches MainActivity hosts, reached from the catalogue's cart (My tickets, Buy tickets): the
 * search by origin and destination (RouteSearchFragment) refusing a search without places, listing the products the
 * tickets backend prices for two places, and keeping the search to offer it again; its Cancel opening the vendors
 * (SearchTicketsFragment), whose choice opens that vendor's catalogue (VendorTicketsFragment) and a product from it.
 */
@RunWith(RobolectricTestRunner::class)
class TicketSearchTest {
    /**
     * Signs in for each test instance before any activity is built.
     */
    init {
        signedIn()
    }

    private fun routeSearch(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemTickets
        tap(main, "Buy tickets")
        // The cart is shown only once the catalogue has loaded, so the wait checks whether it is
        // visible.
        until("the catalogue's cart") { main.findViewById<View>(R.id.trip_result_cart_container)?.isShown == true }
        main.findViewById<View>(R.id.trip_result_cart_container).performClick()
        until("the search by route") { main.findViewById<View>(R.id.btn_search_tickets)?.isShown == true }
        return main
    }

    /** Taps the place [field] and answers the place search the way it answers: with the place chosen. */
    private fun pick(main: MainActivity, field: Int, name: String, lat: Double, lon: Double) {
        main.findViewById<View>(field).performClick()
        // Taking the pending start removes it, so the next pick sees only its own request.
        val search = shadowOf(main).nextStartedActivityForResult
        val place = SearchResult().apply { primaryText = name; position = LatLng(lat, lon) }
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("result", place.toJson2()))
    }

    @Test
    fun searchByTwoPlacesListsTheirProductsAndIsOfferedAgain() {
        var main = routeSearch()
        main.findViewById<View>(R.id.btn_search_tickets).performClick()
        // A search with no places shows this message; the dialog is dismissed so the test can go
        // on.
        dialogSaying(main.getString(R.string.route_search_no_position)).dismiss()
        pick(main, R.id.tv_search_departure, "Bastione di Saint Remy", 39.2172, 9.116)
        pick(main, R.id.tv_search_destination, "Spiaggia del Poetto", 39.203, 9.162)
        main.findViewById<View>(R.id.btn_search_tickets).performClick()
        shown(main, "Biglietto 90 minuti")
        shown(main, "Piazza Matteotti - Poetto")

        // A new MainActivity reaches the route search again; the earlier destination is offered
        // there, and tapping it searches again.
        main = routeSearch()
        tap(main, "Spiaggia del Poetto")
        shown(main, "Biglietto 90 minuti")
    }

    @Test
    fun vendorChosenInTheSearchOpensItsCatalogue() {
        val main = routeSearch()
        // Cancel on the route search leads to the vendor list.
        tap(main, main.getString(android.R.string.cancel))
        tap(main, "Fenvivo Bus")
        tap(main, "Biglietto giornaliero")
        val product = shadowOf(main).nextStartedActivity
        assertEquals(TicketActivity::class.java.name, product.component!!.className)
        // The product is passed to TicketActivity as a string extra that contains its name.
        assertTrue(product.getStringExtra("key_product")!!.contains("Biglietto giornaliero"))
    }
}
