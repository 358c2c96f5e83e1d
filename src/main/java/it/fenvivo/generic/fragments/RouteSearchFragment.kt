/*
 * Searches the ticket products valid between two places and lists them. Departure and destination
 * come from the fragment's arguments, from the place picker or from a tapped recent search.
 * search() sends a SearchProductsByLocationRequest through launchTask, and its answer comes back
 * in onTaskFinished under the search task tag. Until a search succeeds, the list shows the stored
 * recent searches; a successful answer swaps the same RecyclerView's adapter for the products.
 * Each search first saves its route to the recent list and cancels the pending search, so
 * searchFuture holds only the latest one. A chosen product and the cancel button both go to the
 * host, which must implement Listener or onAttach throws.
 */
package it.fenvivo.generic.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.PlacesAutocompleteActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.SearchProductsByLocationResponse
import it.fenvivo.generic.utils.GsonWrapper
import java.util.concurrent.Future
import unnamed.AppStorage
import unnamed.ProductsSearchResultAdapter
import unnamed.SearchHistoryItem
import unnamed.SearchProductsByLocationRequest
import unnamed.SearchResultsAdapter
import unnamed.Ticket
import unnamed.UiHelper
import unnamed.Vendor
import unnamed.toJson

/**
 * Ticket search by trip: the user picks a departure and a destination (place picker), the products valid between them
 * are searched (optionally for one vendor only) and listed; recent searches are listed until a search is made.
 */
class RouteSearchFragment : BaseFragment(), View.OnClickListener, ProductsSearchResultAdapter.ProductClickListener,
    SearchResultsAdapter.OnItemClickListener {

    /**
     * Implemented by the host activity, since onAttach refuses any other context.
     * onProductSelected gets the product tapped in the results, and onCancel gets the cancel
     * button.
     */
    interface Listener {
        fun onProductSelected(product: Ticket)
        fun onCancel()
    }

    /**
     * Set only between onAttach and onDetach, so the safe calls through it do nothing while the
     * fragment is detached.
     */
    private var listener: Listener? = null
    /**
     * Never reset to null. Once a search was launched, onViewCreated does not repeat the automatic
     * trip search when the view is rebuilt, for example on return from the back stack.
     */
    private var searchFuture: Future<*>? = null

    /**
     * Set only from KEY_VENDOR. When it is present, its id limits the search and its name is shown
     * in the vendor label.
     */
    private var vendor: Vendor? = null
    /**
     * Both ends are filled from the arguments, a picker result or a recent search. search() needs
     * both of them, each with a position.
     */
    private var departure: SearchResult? = null
    private var destination: SearchResult? = null
    /**
     * Remembers which field opened the place picker, because the picker's result is applied to one
     * end only by this flag.
     */
    private var pickingDeparture = true

    override fun getScreenName(): String = "ricerca_biglietti_tratta"

    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement RouteSearchFragment.Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The arguments are JSON strings written by the companion factories. A missing key leaves its
     * field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(KEY_VENDOR)?.let {
            vendor = GsonWrapper.getOrCreateGson().fromJson(it, Vendor::class.java)
        }
        arguments?.getString(KEY_DEPARTURE)?.let { departure = GsonWrapper.getOrCreateGson().fromJson(it, SearchResult::class.java) }
        arguments?.getString(KEY_DESTINATION)?.let { destination = GsonWrapper.getOrCreateGson().fromJson(it, SearchResult::class.java) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_route_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set once. The adapter is later swapped between recent searches and
        // products on the same list.
        view.findViewById<RecyclerView>(R.id.rv_search_results).layoutManager = LinearLayoutManager(context)
        // With no vendor, the label keeps its layout visibility and text.
        if (vendor != null) {
            view.findViewById<AppCompatTextView>(R.id.tv_search_vendor).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.tv_search_vendor).text = vendor!!.name
        }
        view.findViewById<AppCompatTextView>(R.id.tv_search_departure).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tv_search_destination).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_search_tickets).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_search_cancel).setOnClickListener(this)
        // The fields survive a rebuilt view on the same instance, so the places shown here may be
        // ones picked earlier rather than the arguments.
        showPlaces()
        showRecentSearches()
        // A search for a given trip (the planner's) runs at once.
        if (searchFuture == null && departure != null && destination != null) search()
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.menu_search)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_search_departure -> pickPlace(true)
            R.id.tv_search_destination -> pickPlace(false)
            R.id.btn_search_tickets -> search()
            R.id.btn_search_cancel -> listener?.onCancel()
        }
    }

    /**
     * The picker is started from this fragment, so its answer lands in this fragment's
     * onActivityResult.
     */
    private fun pickPlace(isDeparture: Boolean) {
        pickingDeparture = isDeparture
        PlacesAutocompleteActivity.startFrom(requireContext(), this, true, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 121 is the request code the place picker answers with.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            // A missing result extra ends the handling and leaves both places unchanged.
            val resultStr = data?.getStringExtra("result") ?: return
            val place = GsonWrapper.getOrCreateGson().fromJson(resultStr, SearchResult::class.java)
            // Picking a place sets only one end. No search starts until the search button is
            // pressed.
            if (pickingDeparture) departure = place else destination = place
            showPlaces()
        }
    }

    private fun showPlaces() {
        // Does nothing when there is no view.
        val root = view ?: return
        // A null place shows an empty field.
        root.findViewById<AppCompatTextView>(R.id.tv_search_departure).text = departure?.displayText
        root.findViewById<AppCompatTextView>(R.id.tv_search_destination).text = destination?.displayText
    }

    /**
     * Called only from onViewCreated, so recent searches fill the list until products replace
     * them. The order comes from sortDescending, the same ordering saveRecentSearch relies on for
     * newest first.
     */
    private fun showRecentSearches() {
        val recent = AppStorage.getInstance().getRecentTicketSearches()
        recent.sortDescending()
        requireView().findViewById<RecyclerView>(R.id.rv_search_results).adapter =
            SearchResultsAdapter(recent, requireContext(), this)
    }

    /**
     * A tapped recent search sets both ends and searches at once. saveRecentSearch then stores it
     * again with a new time.
     */
    override fun onSearchItemSelected(item: SearchHistoryItem) {
        departure = item.getDeparture()
        destination = item.getDestination()
        showPlaces()
        search()
    }

    /**
     * Both places need a position. Otherwise a dialog is shown, and nothing is saved or sent.
     */
    private fun search() {
        val from = departure?.position
        val to = destination?.position
        if (from == null || to == null) {
            UiHelper.showResMessageDialog(requireContext(), R.string.route_search_no_position)
            return
        }
        // The route is stored before the request, so it is listed next time even if the search
        // then fails.
        saveRecentSearch(departure!!, destination!!)
        // Cancels the previous search before the new one replaces it in searchFuture.
        cancelPendingWork()
        // The viewports go with the positions. vendor?.id is null when no vendor was given.
        searchFuture = launchTask(
            SearchProductsByLocationRequest(
                requireContext(), from, to, departure!!.viewport, destination!!.viewport, vendor?.id
            ), true
        )
    }

    /** Keeps the last searches, newest first, each route once. */
    private fun saveRecentSearch(from: SearchResult, to: SearchResult) {
        val storage = AppStorage.getInstance()
        val recent = storage.getRecentTicketSearches()
        val item = SearchHistoryItem(from, to)
        item.setCreationTime(System.currentTimeMillis())
        // An item equal to the new one is dropped first, so that route stays once with the new
        // creation time.
        recent.remove(item)
        recent.add(item)
        recent.sortDescending()
        // Example: with 5 stored searches and a new route, add makes 6, the sort puts the oldest
        // last, and the loop drops it, leaving 5. Re-searching a stored route removes it and adds
        // it back, so the size stays 5.
        while (recent.size > MAX_RECENT_SEARCHES) recent.removeAt(recent.size - 1)
        storage.saveRecentTicketSearches(recent)
    }

    /**
     * Only the search future is tracked, so it is the only work this cancels.
     */
    override fun cancelPendingWork() {
        cancelFuture(searchFuture)
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // The loading indicator is tied to the search tag alone.
        if (taskTag == SEARCH_TASK_TAG) showLoading()
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        super.onTaskFinished(taskTag, response, page)
        // Answers to other tasks get only the base handling.
        if (taskTag != SEARCH_TASK_TAG) return
        hideLoading()
        // The cases are tried in order. No response is a connection error, and success lists the
        // products, where null becomes an empty list that shows the empty notice. An unauthorized
        // answer logs out, and a server message is shown only while the fragment is added and
        // started. Anything else is a generic error.
        when {
            response == null -> showConnectionError(true, taskTag)
            response.isSuccess -> showProducts((response as SearchProductsByLocationResponse).products ?: ArrayList())
            response.isUnauthorized -> logout()
            response.hasErrorMessage() -> if (isAddedAndStarted) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            else -> showGenericError(true, taskTag)
        }
    }

    private fun showProducts(products: ArrayList<Ticket>) {
        val root = view ?: return
        // The empty notice shows for an empty result and is hidden otherwise.
        root.findViewById<AppCompatTextView>(R.id.tv_search_empty).visibility =
            if (products.isEmpty()) View.VISIBLE else View.GONE
        root.findViewById<RecyclerView>(R.id.rv_search_results).adapter =
            ProductsSearchResultAdapter(requireContext(), products, this)
    }

    override fun onProductSelected(ticket: Ticket) {
        listener?.onProductSelected(ticket)
    }

    /**
     * Retrying runs search() with the current places rather than replaying the failed request. The
     * route is saved again and the pending search is cancelled.
     */
    override fun onRetryTask(taskTag: String, page: Int) {
        search()
    }

    companion object {
        /** Task tag of SearchProductsByLocationRequest. */
        private const val SEARCH_TASK_TAG = "TMX13z"
        private const val KEY_VENDOR = "key_vendor"
        private const val KEY_DEPARTURE = "key_departure"
        private const val KEY_DESTINATION = "key_destination"
        /**
         * The cap saveRecentSearch trims the stored list to.
         */
        private const val MAX_RECENT_SEARCHES = 5

        /**
         * Empty arguments give no vendor and no places, so nothing is searched until the user sets
         * both ends.
         */
        fun newInstance(): Fragment = RouteSearchFragment().withArguments(Bundle())

        /** The search limited to the products of one vendor. */
        fun forVendor(vendor: Vendor): Fragment =
            RouteSearchFragment().withArguments(Bundle().apply { putString(KEY_VENDOR, vendor.toJson()) })

        /** The search for the products of a trip, from [departure] to [destination]. */
        fun forTrip(departure: SearchResult, destination: SearchResult): Fragment = RouteSearchFragment().withArguments(
            Bundle().apply { putString(KEY_DEPARTURE, toJson(departure)); putString(KEY_DESTINATION, toJson(destination)) })
    }
}
