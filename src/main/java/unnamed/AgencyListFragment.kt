/*
 * Shows a searchable list of agencies fetched by one network task and hands the one the user picks
 * to the host context. Page loads and retries both go through loadAgencies, which cancels the held
 * Future before launching AgenciesRequest2. Task callbacks are matched against one tag, and only
 * that tag shows the loading state and routes the response to onAgenciesResponse. The first
 * successful response creates the VendorListAdapter over the agencies list, and later ones refill
 * that list and reapply the query typed into the SearchView, which also turns swipe refresh off
 * while text is present. A pick travels from the adapter through onAgencySelected to the
 * AgencySelectionListener held between onAttach and onDetach.
 */
package unnamed

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Agency
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.AgenciesResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

/**
 * Implemented by the host context; onAttach throws a RuntimeException for any context that lacks
 * it.
 */
interface AgencySelectionListener {

    fun onAgencySelected(agency: Agency)
}

class AgencyListFragment : PagedListFragment(), VendorListAdapter.VendorSelectionListener {

    /**
     * Null until the first success; after that the same ArrayList instance is refilled, so the
     * reference the adapter holds stays current.
     */
    private var agencies : ArrayList<Agency>? = null

    /**
     * Future of the latest load; cancelled before each new launch and from cancelPendingWork.
     */
    private var request: Future<*>? = null

    private var agencyListener: AgencySelectionListener? = null

    private var adapter: VendorListAdapter? = null

    private var searchView: SearchView? = null

    override fun getRootLayout(): CoordinatorLayout = requireView().findViewById(R.id.coordinator)

    /**
     * The page number is unused: every page request reloads the whole list.
     */
    override fun loadPage(page: Int) {
        loadAgencies()
    }

    override fun onAgencySelected(agency: Agency) {
        agencyListener?.onAgencySelected(agency)
    }

    override fun getAdapter() = adapter

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.smartRecyclerView)
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipeRefreshLayout)
    }

    override fun shouldAddDivider() = false

    override fun isDataLoaded() = false

    override fun getLayoutId() = R.layout.fragment_agency_list

    override fun isRefreshEnabled() = true

    override fun getEmptyViewId() = R.layout.empty_layout

    override fun getScreenName() = "lista vendor"

    private fun cancelRequest() {
        cancelFuture(request)
    }

    override fun isSwipeable(position: Int) = false

    override fun isSwipeToDeleteEnabled() = false

    override fun shouldCheckAppStatus() = false

    private fun loadAgencies() {
        cancelRequest()

        val appContext = appContext!!

        request = launchTask(AgenciesRequest2(appContext), true)
    }

    override fun cancelPendingWork() {
        cancelRequest()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AgencySelectionListener) {
            agencyListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    /**
     * Only this tag triggers a reload; errorCode is ignored and other tags do nothing.
     */
    override fun onRetryTask(taskTag: String, errorCode: Int) {
        if (taskTag == "yFRf4Y7Q") {
            loadAgencies()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items already in the menu, so only the inflated agencies items
        // remain.
        menu.clear()

        inflater.inflate(R.menu.agencies, menu)

        // Safe calls let a missing SearchManager or activity pass null to setSearchableInfo
        // instead of throwing here.
        val searchManager = (appContext!!.getSystemService(Context.SEARCH_SERVICE) as? SearchManager)

        val searchMenuItem = menu.findItem(R.id.agency_search)

        searchView = searchMenuItem?.actionView as? SearchView

        searchView?.run {
            setSearchableInfo(searchManager?.getSearchableInfo(lifecycleActivity?.componentName))
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    // Swipe refresh is off while any text is typed and back on when the text is
                    // empty again; for example, typing "ab" disables it and deleting both letters
                    // re-enables it. A null newText changes nothing.
                    getRefreshLayout()?.isEnabled = it.isEmpty()

                    adapter?.filter?.filter(newText)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?) = true

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            // Being focusable in touch mode lets the root view hold focus and so receive the back
            // key in the listener below.
            this?.isFocusable = true
            this?.isFocusableInTouchMode = true
            this?.setOnKeyListener { _, _, event ->
                if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed only when the search view is expanded; otherwise false is
                    // returned and normal back handling goes on.
                    if (searchView != null && !searchView!!.isIconified) {
                        searchView!!.isIconified = true
                        // Back collapses the search view and is consumed here
                        return@setOnKeyListener true
                    }
                }

                false
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        agencyListener = null
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the activity title is set again each time the fragment returns
        // to the foreground.
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.select_agency)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        actionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM)

        // The single-argument form replaces all display options and leaves only the title flag;
        // home-as-up is switched back on below.
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE)

        setTitleRes(R.string.select_agency)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        actionBar?.setHomeButtonEnabled(true)
    }

    override fun onTaskStarted(taskTag: String) {
        if (taskTag == "yFRf4Y7Q") {
            showLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, errorCode: Int) {
        super.onTaskFinished(taskTag, response, errorCode)

        if (taskTag == "yFRf4Y7Q") {
            onAgenciesResponse(taskTag, response)
        }
    }

    /**
     * Success updates the list, and unauthorized logs out. A server message shows in a dialog only
     * while the fragment is added and started. Anything else, including a null response, shows a
     * retryable connection error for requestKey. hideLoading runs in finally on every path.
     */
    private fun onAgenciesResponse(requestKey: String, response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    // A successful response must be an AgenciesResponse with non-null results;
                    // otherwise the cast or !! throws and only hideLoading still runs.
                    val agenciesResponse = response as AgenciesResponse

                    val results = agenciesResponse.results!!
                    val current = agencies

                    // The identity check stops the list from clearing itself before addAll when
                    // results is the held object. For example, if current holds 3 agencies and
                    // results holds 5 others, current is cleared and ends with those 5.
                    if (current != null && current !== results) {
                        current.clear()
                        current.addAll(results)
                    } else {
                        agencies = results
                    }

                    if (adapter == null) {
                        // The adapter gets the list captured at this moment; later responses
                        // refill that same list in place and filter it again, as the adapter
                        // shows a filtered copy of it.
                        adapter = VendorListAdapter(
                            attachedContext!!,
                            agencies ?: arrayListOf(),
                            this
                        )

                        setupAdapter()
                    } else {
                        // Refiltering with the text still in the search box keeps an active query
                        // applied to the refreshed list.
                        adapter!!.filter.filter(searchView?.query)
                    }

                    adapter!!.notifyDataSetChanged()

                    getSmartRecyclerView()?.recyclerView?.requestFocus()
                } else if (response.isUnauthorized()) {
                    logout()
                } else if (response.hasErrorMessage()) {
                    if (isAddedAndStarted) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                } else {
                    showConnectionError(true, requestKey)
                }
            } else {
                showConnectionError(true, requestKey)
            }
        } finally {
            hideLoading()
        }
    }

    companion object {

        fun newInstance(): Fragment {
            val fragment = AgencyListFragment()

            val args = Bundle()
            
            return fragment.withArguments(args)
        }

    }
}
