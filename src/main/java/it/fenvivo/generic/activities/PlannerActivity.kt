package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.ItineraryFragment
import it.fenvivo.generic.fragments.RouteSearchFragment
import it.fenvivo.generic.model.planner.SearchResult
import unnamed.Itinerary
import unnamed.ItineraryDetailFragment
import unnamed.MyItinerariesFragment
import unnamed.OptionsFragment
import unnamed.PlannerFragment
import unnamed.PlannerResultFragment
import unnamed.PlannerTripFragment
import unnamed.ReportTravelFragment
import unnamed.Ticket
import unnamed.CrowdingTrip
import unnamed.TripListener
import unnamed.TripSummaryFragment
import unnamed.toJson
import java.util.Calendar

/**
 * Trip planner host: the planner form with its suggested itineraries, the planner options, the
 * detail of a chosen itinerary (confirming it starts the trip assistant) and the products to buy
 * for the trip. The caller gets RESULT_OK once a purchase was made, so it can show the tickets.
 * Its menu leads to the monitored trips (crowding): the saved itineraries, their summary, deletion,
 * re-planning and a new crowding report, and switches the planner to report the itinerary chosen.
 */
class PlannerActivity : BaseActivity(), PlannerFragment.PlannerListener,
    PlannerResultFragment.OnPlannerFragmentInteractionListener, PlannerTripFragment.PlannerListener,
    ItineraryFragment.ItineraryListener, ItineraryDetailFragment.ItineraryListener,
    OptionsFragment.OptionsListener,
    MyItinerariesFragment.MyItinerariesFragmentListener, TripListener, ReportTravelFragment.ReportListener,
    RouteSearchFragment.Listener {

    // Set from the menu: an itinerary chosen in the planner then goes to a crowding report instead of its detail.
    private var reportCrowding = false

    // The ends of the itinerary shown in detail, handed to the trip assistant with it.
    private var departure: SearchResult? = null
    private var destination: SearchResult? = null

    companion object {
        private const val EXTRA_DESTINATION = "extra_destination"
        private const val REQUEST_BUY = 160

        /** The planner with the destination already chosen. */
        fun createIntent(ctx: Context, destination: SearchResult): Intent {
            val intent = Intent(ctx, PlannerActivity::class.java)
            intent.putExtra(EXTRA_DESTINATION, toJson(destination))
            return intent
        }

        /** The planner with empty departure and destination. */
        fun createDefaultIntent(ctx: Context): Intent {
            return Intent(ctx, PlannerActivity::class.java)
        }
    }

    override fun getFragmentLayoutId(): Int = R.id.fragment_container

    override fun getToolbar(): Toolbar? = findViewById(R.id.toolbar)

    override fun shouldShowHomeButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        if (savedInstanceState == null) {
            val destinationJson = intent.getStringExtra(EXTRA_DESTINATION)
            val planner = if (destinationJson != null) {
                PlannerResultFragment.newInstance(destinationJson, null)
            } else {
                PlannerResultFragment()
            }
            replaceFragment(planner, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // "My position" (the planner's own departure when signed in) needs the device's position.
        if (hasLocationPermissions()) requestLocationUpdates()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_planner, menu)
        menu.findItem(R.id.itemReportCrowding).isChecked = reportCrowding
        menu.findItem(R.id.itemReportCrowding).setTitle(if (reportCrowding) R.string.menu_reporting_crowding else R.string.menu_report_crowding)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.itemMyTrips) {
            replaceFragment(MyItinerariesFragment.newInstance(), true, "PlannerFragment")
            return true
        }
        if (item.itemId == R.id.itemReportCrowding) {
            reportCrowding = !reportCrowding
            invalidateOptionsMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A completed purchase closes the planner; the caller then shows the tickets.
        if (requestCode == REQUEST_BUY && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // region PlannerFragment.PlannerListener

    /** The options button of the planner form. */
    override fun onOptionsRequested() {
        replaceFragment(OptionsFragment.newInstance(), true, "PlannerFragment")
    }

    override fun onRoutesChanged(departure: SearchResult, destination: SearchResult) {
        this.departure = departure
        this.destination = destination
    }

    /**
     * Buying from the planner form or from a leg of an itinerary: the products for the trip from departure to
     * destination (the product search takes no fare rules).
     */
    override fun onBuyRequested(departure: SearchResult, destination: SearchResult, rules: String?) {
        replaceFragment(RouteSearchFragment.forTrip(departure, destination), true, "PlannerFragment")
    }

    // endregion

    override fun onPlannerItemSelected(itinerary: Itinerary?, departure: SearchResult?, destination: SearchResult, cal: Calendar, index: Int) {
        this.departure = departure
        this.destination = destination
        val next = if (reportCrowding) ReportTravelFragment.newInstance(itinerary!!, departure!!, destination, cal)
            else ItineraryDetailFragment.newInstance(itinerary!!, departure!!, destination, cal, index)
        replaceFragment(next, true, "PlannerFragment")
    }

    /** An itinerary re-planned for a monitored trip goes to the crowding report that updates it. */
    override fun onItineraryChosen(itinerary: Itinerary?, departure: SearchResult?, destination: SearchResult?, date: Calendar, tripId: String) {
        replaceFragment(ReportTravelFragment.newInstance(itinerary!!, departure!!, destination!!, date, tripId), true, "PlannerFragment")
    }

    // region monitored trips: MyItinerariesFragment, TripSummaryFragment, ReportTravelFragment

    override fun onReportRequested(itinerary: Itinerary, departure: SearchResult, destination: SearchResult, calendar: Calendar, itineraryIdToUpdate: String?) {
        SignalCrowdActivity.launch(this, itinerary, departure, destination, calendar, itineraryIdToUpdate)
    }

    override fun onBackRequested() {
        supportFragmentManager.popBackStack()
    }

    override fun onTripOpened(trip: CrowdingTrip) {
        replaceFragment(TripSummaryFragment.newInstance(trip), true, "PlannerFragment")
    }

    /** The summary's button re-plans the trip, to report it again. */
    override fun onTripReady(tripForCrowding: CrowdingTrip) {
        replaceFragment(PlannerTripFragment.newInstance(tripForCrowding), true, "PlannerFragment")
    }

    override fun onTripDeleted() {
        supportFragmentManager.popBackStack()
    }

    // endregion

    // region ItineraryFragment / ItineraryDetailFragment listeners

    /** The planner shows no map, so there is nothing to draw the itinerary on. */
    override fun onItineraryRequested(itinerary: Itinerary, adjustMap: Boolean) {
    }

    override fun onItineraryConfirmed(itinerary: Itinerary?, departure: SearchResult?, destination: SearchResult?, calendar: Calendar?) {
        TripAssistantActivity.startItinerary(this, departure!!, destination!!, itinerary!!)
    }

    override fun onCloseRequested() {
        supportFragmentManager.popBackStack()
    }

    /** The itinerary reloaded with its stop times is the one the trip assistant follows. */
    override fun onItineraryLoaded(itinerary: Itinerary?) {
        TripAssistantActivity.startItinerary(this, departure!!, destination!!, itinerary!!)
    }

    // endregion

    // region RouteSearchFragment.Listener

    override fun onProductSelected(product: Ticket) {
        TicketActivity.startForProduct(product, this, REQUEST_BUY)
    }

    /** The product search's cancel goes back to the planner. */
    override fun onCancel() {
        supportFragmentManager.popBackStack()
    }

    // endregion
}
