/*
 * Shows a list of transit routes for an optional agency and works in two modes, chosen by whether
 * a route type is passed in the arguments. Without a route type, the fragment owns the search
 * menu. It either builds one tab per route type through RouteTypePagerAdapter, or falls back to a
 * flat, paged route list. With a route type, it only loads that type's routes into its own list.
 * Background requests are started through launchTask, and their results come back through
 * onTaskStarted and onTaskFinished, keyed by task tag. Search text is applied to whichever
 * RouteListAdapter is visible: this fragment's own adapter, or the one held by the current pager
 * page.
 */
package unnamed

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Agency
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RouteTypesResponse
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class RouteFragment : PagedListFragment(), RouteListAdapter.OnRouteSelectedListener {

    private var routeTypesAdapter: RouteTypePagerAdapter? = null
    private var routesAdapter: RouteListAdapter? = null
    private var agency: Agency? = null
    private var routeType: RouteType? = null
    private var searchView: SearchView? = null
    /**
     * Each load cancels the future stored here before it starts a new one, so at most one request
     * of each kind is tracked at a time.
     */
    private var routesFuture: Future<*>? = null
    private var routesByTypeFuture: Future<*>? = null
    private var routeTypesFuture: Future<*>? = null
    private var listener: OnRouteFragmentInteractionListener? = null

    /**
     * The adapter is built over this same list, so every successful page appends here and shows up
     * without creating a new adapter.
     */
    private var routes : ArrayList<Route> = ArrayList()

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun isDataLoaded(): Boolean {
        return false
    }

    override fun shouldAddDivider(): Boolean {
        return false
    }

    override fun isSwipeable(position: Int): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipe_refresh_layout)
    }

    override fun getRootLayout(): CoordinatorLayout {
        // Throws if it is called before the view exists or after it is destroyed, so callers must
        // only use it while the view is alive.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getScreenName() = "lista linee"

    override fun getEmptyViewId() = R.layout.view_empty_list

    /**
     * The flat route request always shows the spinner. The task tagged "6CKeEe" shows it only in
     * top-level mode, and "i2W0r1" only in route-type mode, matching which handler onTaskFinished
     * will run.
     */
    override fun onTaskStarted(task: String) {
        if (task == InfoMobileRoutesRequest.defaultTag) {
            showLoading()
        } else if (task == "6CKeEe") {
            if (routeType == null) {
                showLoading()
            }
        } else if (task == "i2W0r1" && routeType != null) {
            showLoading()
        }
    }

    /**
     * Dispatches each finished task to its handler by tag; the route-type checks mirror
     * onTaskStarted, so every shown spinner is hidden by the handler that follows.
     */
    override fun onTaskFinished(task: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(task, response, requestCode)

        if (task == InfoMobileRoutesRequest.defaultTag) {
            handleRoutes(task, response)
        } else if (task == "6CKeEe") {
            if (routeType == null) {
                handleRouteTypes(task, response)
            }
        } else if (task == "i2W0r1") {
            if (routeType != null) {
                handleRouteTypeRoutes(task, response)
            } else {
                // re-applies the current query to the visible page after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    val query = searchView?.query?.toString() ?: ""
                    val pager = view?.findViewById<ViewPager>(R.id.view_pager) ?: return@postDelayed // the screen has gone
                    (routeTypesAdapter?.getItem(pager.currentItem) as? RouteFragment)?.routesAdapter?.filter?.filter(query)
                }, 500L)
            }
        }

    }

    /**
     * Only the flat route request is retried, and the requestCode it gets back is passed on as the
     * page number.
     */
    override fun onRetryTask(task: String, requestCode: Int) {
        if (task == InfoMobileRoutesRequest.defaultTag) {
            loadRoutes(requestCode)
        }
    }

    fun cancelRoutesTask() {
        cancelFuture(routesFuture)
    }

    fun cancelRouteTypesTask() {
        cancelFuture(routeTypesFuture)
    }

    fun cancelRoutesByTypeTask() {
        cancelFuture(routesByTypeFuture)
    }

    /**
     * Only the flat route request is cancelled here; the route-type and per-type requests stay
     * running.
     */
    override fun cancelPendingWork() {
        cancelRoutesTask()
    }

    /**
     * In route-type mode the page number is ignored. In top-level mode, the route types are loaded
     * on the first call when storage says they exist. Later calls reuse the existing pager adapter
     * and rebind it to the current view's tabs and pager. Otherwise the flat list is loaded page
     * by page.
     */
    override fun loadPage(page: Int) {
        if (routeType != null) {
            loadRoutesByType()
        } else {
            if (AppStorage.getInstance().hasRouteTypes) {
                if (routeTypesAdapter == null) {
                    loadRouteTypes()
                } else {
                    // The TabLayout is bound before the adapter is set; setupWithViewPager also
                    // listens for adapter changes, so the tabs fill in when the adapter is
                    // assigned.
                    requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById(R.id.view_pager))
                    requireView().findViewById<ViewPager>(R.id.view_pager).adapter = routeTypesAdapter
                    requireView().findViewById<RelativeLayout>(R.id.layout_route_types).visibility = View.VISIBLE
                }
            } else {
                loadRoutes(page)
            }
        }
    }

    fun loadRoutes(page: Int) {
        cancelRoutesTask()
        routesFuture = launchTask(InfoMobileRoutesRequest(appContext!!, page, agency?.agencyId), true)
    }

    fun loadRouteTypes() {
        cancelRouteTypesTask()
        routeTypesFuture = launchTask(RouteTypesTask(appContext!!, agency?.agencyId), true)
    }

    fun loadRoutesByType() {
        cancelRoutesByTypeTask()
        val id = routeType?.id
        if (id != null) {
            // If the route type has no id, nothing is launched and routesByTypeFuture keeps its
            // previous, now cancelled, value.
            routesByTypeFuture = launchTask(RoutesRequest(appContext!!, id.toLong()), false)
        }
    }

    /**
     * Tabs are built only when there are at least two route types. For example, a success with one
     * type, or a not-found response, switches to loadRoutes(1) instead.
     */
    fun handleRouteTypes(task: String, response: Response?) {
        // hideLoading() is skipped when falling back to the full route list
        var hideLoadingAtEnd = true
        try {
            if (response?.isSuccess() == true) {
                // A successful response for this task is assumed to be a RouteTypesResponse with
                // non-null results.
                val routeTypes = (response as RouteTypesResponse).results!!
                if (routeTypes.size <= 1) {
                    hideLoadingAtEnd = false
                    loadRoutes(1)
                    return
                }

                requireView().findViewById<TabLayout>(R.id.tab_layout)
                    .setupWithViewPager(requireView().findViewById(R.id.view_pager))

                routeTypesAdapter = RouteTypePagerAdapter(childFragmentManager, attachedContext!!, routeTypes)

                requireView().findViewById<ViewPager>(R.id.view_pager)
                    .adapter = routeTypesAdapter

                UiHelper.fadeView(requireView().findViewById(R.id.layout_route_types), true, appContext!!)
            } else if (response?.isNotFound() == true) {
                hideLoadingAtEnd = false
                loadRoutes(1)
            } else if (response?.hasErrorMessage() == true) {
                if (isAddedAndStarted) UiHelper.showCancelableMessageDialog(
                    attachedContext!!,
                    response.errorMessage!!,
                    false
                )
            } else {
                showConnectionError(true, task)
            }
        } finally {
            // The finally block also runs after the early return. The flag keeps the spinner
            // visible for the flat route request that has just been started.
            if (hideLoadingAtEnd) hideLoading()
        }
    }

    /**
     * Each page keeps its own adapter, so when the user moves to another tab the current search
     * text is applied to that page's list.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {}
        override fun onPageSelected(position: Int) {
            val query = searchView?.query?.toString() ?: ""
            (routeTypesAdapter?.getItem(view?.findViewById<ViewPager>(R.id.view_pager)?.currentItem!!) as? RouteFragment)?.routesAdapter?.filter?.filter(query)
        }
    }


    /**
     * Appends one page of routes and records through setHasMore whether another page follows. For
     * example, a first page with hasNext true creates the adapter once and leaves its loading
     * footer on; a later page appends to the same list.
     */
    fun handleRoutes(task: String, response: Response?) {
        try {
            if (response?.isSuccess() == true) {
                val result = response as RoutesResponse

                setHasMore(result.hasNext())

                routes.addAll(result.results!!)


                if (routesAdapter == null) {
                    routesAdapter = RouteListAdapter(attachedContext!!, routes, this)
                    setupAdapter()
                }
                getSmartRecyclerView()?.recyclerView?.requestFocus()
            } else if (response?.isUnauthorized() == true) {
                logout()
            } else if (response?.hasErrorMessage() == true) {
                if (isAddedAndStarted) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            } else {
                showConnectionError(true, task)
            }
        } finally {
            // Runs on failure too, so the footer always reflects the last known hasMore value.
            routesAdapter?.updateLoading(isHasMore())
            hideLoading()
        }
    }

    /**
     * Works like handleRoutes for a single route type's list, but it has no logout branch and
     * never updates the adapter's loading footer. Its connection error is shown without a task to
     * retry.
     */
    fun handleRouteTypeRoutes(task: String, response: Response?) {
        try {
            if (response?.isSuccess() == true) {
                val result = response as RoutesResponse

                setHasMore(result.hasNext())

                routes.addAll(result.results!!)

                if (routesAdapter == null) {
                    routesAdapter = RouteListAdapter(attachedContext!!, routes, this)
                    setupAdapter()
                }
                getSmartRecyclerView()?.recyclerView?.requestFocus()
            } else if (response?.hasErrorMessage() == true) {
                if (isAddedAndStarted) UiHelper.showCancelableMessageDialog(
                    attachedContext!!,
                    response.errorMessage!!,
                    false
                )
            } else {
                showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    /**
     * The selection is forwarded to the host; after onDetach the listener is null and selections
     * are dropped.
     */
    override fun onRouteSelected(route: Route, headsign: String) {
        if (listener != null) {
            listener!!.onRouteSelected(route, headsign)
        }
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? =
        routesAdapter

    override fun getSmartRecyclerView() = view?.findViewById<SmartRecyclerView>(R.id.smart_recycler_view)

    /**
     * The host must implement OnRouteFragmentInteractionListener, or attaching throws at once.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnRouteFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnLinesFragmentInteractionListener")
        }
    }

    /**
     * Only top-level mode adds the options menu, so pages that carry a route type do not add a
     * second search item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments?.containsKey("key_agency") == true) {
            agency = GsonWrapper.getOrCreateGson().fromJson(requireArguments().getString("key_agency"), Agency::class.java)
        }

        if (hasArguments("key_route_type")) {
            routeType = fromJson(requireArguments().getString("key_route_type")!!, RouteType::class.java)
        }

        setHasOptionsMenu(routeType == null)
    }

    /**
     * The menu is cleared first. When UiHelper.isTalkBackEnabled returns true, no search item is
     * added, and searchView keeps whatever value it already had.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        if (UiHelper.isTalkBackEnabled(appContext!!)) return
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = appContext!!.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
        val searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem?.actionView as? SearchView
        searchView?.setSearchableInfo(searchManager?.getSearchableInfo(lifecycleActivity?.componentName))
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Pull-to-refresh is turned off while the query is non-empty. The text filters this
            // fragment's adapter when it has one; otherwise it filters the current pager page's
            // adapter. Nothing is filtered when the view has no view_pager.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    getRefreshLayout()?.isEnabled = newText.isEmpty()
                    val viewpager = view?.findViewById<ViewPager>(R.id.view_pager)
                    if (viewpager != null) {
                        val curItem = viewpager.currentItem
                        val filter = routesAdapter?.filter
                        if (filter != null)
                            filter.filter(newText)
                        else
                            (routeTypesAdapter?.getItem(curItem) as? RouteFragment)?.routesAdapter?.filter?.filter(newText)
                    }
                }
                return true
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two-argument call clears DISPLAY_SHOW_CUSTOM (16), and the one-argument call
        // replaces all flags with DISPLAY_SHOW_TITLE (8). The next two lines then turn home-as-up
        // back on.
        actionBar?.setDisplayOptions(0, 16)
        actionBar?.setDisplayOptions(8)
        setTitleRes(R.string.routes)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // The root must be focusable to receive key events; handleRoutes also moves focus into the
        // list after data arrives.
        rootView?.isFocusable = true

        rootView?.isFocusableInTouchMode = true

        // An expanded search view is collapsed and the back press is consumed; otherwise returning
        // false lets back navigation go ahead.
        rootView?.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (searchView?.isIconified == false) {
                    searchView?.isIconified = true
                    return@setOnKeyListener true
                }
            }
            false
        }

        return rootView
    }

    /**
     * Registers the page listener, paired with its removal in onPause, and applies the current
     * query to the visible page again, since that page's list may have been rebuilt while paused.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<ViewPager>(R.id.view_pager)?.addOnPageChangeListener(pageChangeListener)
        val title = agency?.name
        if (title?.isNotEmpty() == true) UiHelper.setActivityTitleText(lifecycleActivity, title)
        val query = searchView?.query?.toString() ?: ""
        (routeTypesAdapter?.getItem(view?.findViewById<ViewPager>(R.id.view_pager)?.currentItem!!) as? RouteFragment)?.routesAdapter?.filter?.filter(query)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.routes)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_search) {
            logEvent("cerca_linee")
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        view?.findViewById<ViewPager>(R.id.view_pager)?.removeOnPageChangeListener(pageChangeListener)
        super.onPause()
    }

    /**
     * The host receives the selected route and the headsign string from RouteListAdapter.
     */
    interface OnRouteFragmentInteractionListener {
        fun onRouteSelected(route: Route?, requestText: String)
    }

    override fun getLayoutId() = R.layout.view_lines_refreshable_recycler_view

    companion object {
        /**
         * Each non-null argument is stored as JSON under the key that onCreate reads back. Leaving
         * out routeType creates a top-level fragment; passing it creates a single-type page.
         */
        fun newInstance(agency: Agency? = null, routeType: RouteType? = null) = RouteFragment().withArguments(Bundle().apply {
            agency?.let { putString("key_agency", GsonWrapper.getOrCreateGson().toJson(it) ) }
            routeType?.let { putString("key_route_type", GsonWrapper.getOrCreateGson().toJson(it)) }
        })
    }
}
