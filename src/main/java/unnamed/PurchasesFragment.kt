/*
 * Shows the user's purchased tickets in two tabs, current and expired, loading each list page by
 * page through background tasks started by the base fragment. loadPurchases cancels any pending
 * request and starts a new one, and onTaskFinished routes each result by its task tag to
 * handlePurchasesResponse or handleSimpleResponse. Those handlers switch between the loading,
 * empty, error and content layouts, and a purchases load ends in finishLoading. The loaded flag,
 * the two cached lists and pendingTask are shared across these steps, and each successful
 * purchases result is posted as a sticky EventBus event. onResume registers for events and starts
 * a load each time the screen returns, and onPause undoes the registration.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.PurchasesResponse
import it.fenvivo.generic.views.SwipeRefreshViewPagerLayout
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.concurrent.Future

class PurchasesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    ViewPager.OnPageChangeListener {

    private lateinit var pagerAdapter: TabsPagerAdapter

    /**
     * Null means that tab's list has not been received yet, and onPageSelected loads a tab only
     * then; an empty list counts as received.
     */
    private var currentPurchases: ArrayList<Ticket2>? = null
    private var expiredPurchases: ArrayList<Ticket2>? = null
    private var interactionListener: OnPurchasesInteractionListener? = null
    /**
     * Future of the running purchases request, cancelled before each new one so that a new load
     * replaces the previous one.
     */
    private var pendingTask: Future<*>? = null

    /**
     * False from the start of a purchases load until finishLoading runs; onTaskStarted shows the
     * spinner only while it is false.
     */
    private var loaded = false

    /**
     * Holds the last successful event, which is also posted as a sticky event.
     */
    private var lastEvent: PurchasesEvent? = null

    override fun shouldCheckAppStatus(): Boolean = false

    private fun cancelLoading() {
        cancelFuture(pendingTask)
    }

    /**
     * With expired left null, the tab comes from the pager: position 1 loads expired tickets, and
     * any other position loads current ones. The page goes to the request, and onTaskFinished
     * hands the request code on as the page.
     */
    private fun loadPurchases(page: Int = 1, expired: Boolean? = null) {
        cancelLoading()
        loaded = false

        val appContext = appContext!!
        val expiredToLoad = expired ?: (requireView().findViewById<ViewPager>(R.id.pager).currentItem == 1)

        pendingTask = startTask(
            PurchaseListRequest(appContext, expiredToLoad, page), true
        )
    }

    /**
     * Handles the task tagged "1pmr". On success it drops expired entries from TicketCache, posts
     * RefreshEvent and reloads page 1 of the visible tab. An unauthorized response logs out, and
     * an error message is shown in a dialog only while the fragment is added and started. Anything
     * else, including null, shows a connection error with false. The finally block hides the
     * loading indicator on every path, including the early return.
     */
    private fun handleSimpleResponse(taskTag: String, response: Response?) {
        try {
            if (response?.isSuccess() == true) {
                TicketCache.instance.removeExpired()
                EventBus.getDefault().post(RefreshEvent())
                loadPurchases()
            } else if (response?.isUnauthorized() == true) {
                logout()
                return
            } else if (response?.hasErrorMessage() == true) {
                if (isAddedAndStarted) {
                    UiHelper.showMessageDialog(
                        attachedContext!!,
                        response.errorMessage!!
                    )
                }
            } else {
                showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    /**
     * The enabled flag picks which list this page fills: false stores inactivePurchases as the
     * current list, true stores activePurchases as the expired list, and null changes neither list
     * and only re-chooses the tab. allowTabs decides whether this call finishes the load, and
     * every failed response is finished in the else branch instead.
     */
    private fun handlePurchasesResponse(taskTag: String, response: Response?, page: Int) {
        val event = PurchasesEvent()
        var allowTabs = false
        if (response?.isSuccess() == true) {
            val purchasesResponse = response as PurchasesResponse
            allowTabs = true
            try {
                when (purchasesResponse.enabled) {
                    false -> {
                        currentPurchases = purchasesResponse.inactivePurchases
                        event.currentPurchases = currentPurchases
                        event.hasNext = purchasesResponse.hasNext()
                        event.page = page
                        if (currentPurchases.isNullOrEmpty()) {
                            // the expired page load started here finishes the loading itself
                            allowTabs = false
                            // Because allowTabs is now false, neither the empty check nor
                            // finishLoading runs here, so loaded stays false and the spinner stays
                            // up until the expired result arrives.
                            loadPurchases(1, true)
                        }
                    }
                    true -> {
                        expiredPurchases = purchasesResponse.activePurchases
                        event.expiredPurchases = expiredPurchases
                        event.hasNext = purchasesResponse.hasNext()
                        event.page = page
                    }
                    else -> {

                    }
                }
                if (allowTabs) {
                    // The empty state appears only when both lists are null or empty, for example
                    // an empty expired page that follows an empty current page.
                    if (currentPurchases.isNullOrEmpty() && expiredPurchases.isNullOrEmpty()) {
                        showEmptyState()
                    } else {
                        showContent()
                        // With enabled null no list changed, so the tab is chosen from the cached
                        // lists: the current tab if it has items, otherwise the expired tab.
                        if (purchasesResponse.enabled == null) {
                            val pager = view?.findViewById<ViewPager>(R.id.pager)
                            if (!currentPurchases.isNullOrEmpty()) {
                                pager?.currentItem = 0
                            } else
                                pager?.currentItem = 1
                        }
                        view?.findViewById<ViewPager>(R.id.pager)?.requestFocus()
                    }
                }
            } finally {
                if (allowTabs) {
                    // This step is skipped when the load was handed on to the expired tab, so no
                    // sticky event is posted for an empty current page.
                    finishLoading(event, response, true)
                }
            }
        } else {
            // The FAB stays disabled unless the response is unauthorized and no token is stored.
            var fabEnabled = false
            try {
                when {
                    response?.isUnauthorized() == true -> {
                        showErrorState()
                        // With a stored token the session is ended through logout; without one,
                        // the FAB is enabled instead.
                        if (AppStorage.getInstance().hasToken()) {
                            logout()
                        } else
                            fabEnabled = true
                    }
                    response?.hasErrorMessage() == true -> {
                        if (isAddedAndStarted) {
                            UiHelper.showMessageDialog(
                                attachedContext!!,
                                response.errorMessage!!
                            )
                        }
                        // Fades out the empty layout and hides the tabs and pager, so the dialog
                        // is the only feedback.
                        showLoadingState()
                    }
                    else -> {
                        showLoadingState()
                        // Unlike handleSimpleResponse, this passes true together with the tag and
                        // page of the failed request.
                        showConnectionError(true, taskTag, page)
                    }
                }
            } finally {
                // Runs for every failure. The event is still empty, and it is not posted because
                // the response is not a success.
                finishLoading(event, response, fabEnabled)
            }
        }
    }

    /**
     * Ends a purchases load: it hides the spinner, stops the swipe indicator, sets the FAB from
     * fabEnabled and marks loaded. The event is stored and posted sticky only for a successful
     * response, so subscribers that register later still receive the latest lists.
     */
    private fun finishLoading(event: PurchasesEvent, response: Response?, fabEnabled: Boolean) {
        hideLoading()
        view?.findViewById<SwipeRefreshViewPagerLayout?>(R.id.swipeRefresh)?.let {
            it.isRefreshing = false
        }
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab).let {
            it.isEnabled = fabEnabled
        }
        if (response?.isSuccess() == true) {
            lastEvent = event
            EventBus.getDefault().postSticky(lastEvent)
        }
        loaded = true
    }

    /**
     * Fades out the empty layout and removes the tabs and pager from the layout while a load is
     * shown.
     */
    private fun showLoadingState() {
        val layoutNoTickets = requireView().findViewById<View>(R.id.layout_no_tickets)
        UiHelper.fadeView(layoutNoTickets, false, attachedContext!!)
        requireView().findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
        requireView().findViewById<ViewPager>(R.id.pager).visibility = View.GONE
    }

    /**
     * Reuses the empty layout with the no-valid-tickets title and image, and its button asks the
     * host to buy tickets. With TalkBack on, the title is also shown as a toast.
     */
    private fun showErrorState() {
        requireView().apply {
            val layoutNoTickets = findViewById<View>(R.id.layout_no_tickets)
            UiHelper.fadeView(layoutNoTickets, true, attachedContext!!)
            findViewById<AppCompatTextView>(R.id.emptyTitle).setText(R.string.no_valid_tickets)
            findViewById<AppCompatImageView>(R.id.emptyIcon)
                .setImageResource(R.drawable.ill_no_valid_tickets)
            findViewById<AppCompatButton>(R.id.actionButton).setText(R.string.action_buy_tickets)
            findViewById<AppCompatButton>(R.id.actionButton).setOnClickListener {
                interactionListener?.onBuyTickets()
            }
            if (UiHelper.isTalkBackEnabled(appContext!!)) {
                Toast.makeText(
                    attachedContext!!,
                    R.string.no_valid_tickets, Toast.LENGTH_SHORT
                ).show()
            }
            findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
            findViewById<ViewPager>(R.id.pager).visibility = View.GONE
        }
    }

    /**
     * Uses the same layout as showErrorState but with the no-expired-tickets texts, and its button
     * calls onRetry on the host.
     */
    private fun showEmptyState() {
        requireView().apply {
            val layoutNoTickets = findViewById<View>(R.id.layout_no_tickets)
            UiHelper.fadeView(layoutNoTickets, true, attachedContext!!)
            findViewById<AppCompatTextView>(R.id.emptyTitle).setText(R.string.no_expired_tickets)
            findViewById<AppCompatImageView>(R.id.emptyIcon)
                .setImageResource(R.drawable.ill_no_expired_tickets)
            findViewById<AppCompatButton>(R.id.actionButton).setText(R.string.action_reload_tickets)
            findViewById<AppCompatButton>(R.id.actionButton).setOnClickListener {
                interactionListener?.onRetry()
            }
            if (UiHelper.isTalkBackEnabled(appContext!!)) {
                Toast.makeText(
                    attachedContext!!,
                    R.string.no_expired_tickets, Toast.LENGTH_SHORT
                ).show()
            }
            findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
            findViewById<ViewPager>(R.id.pager).visibility = View.GONE
        }
    }

    /**
     * Shows the spinner only while a purchases load is unfinished. A task started after a finished
     * load, with no new purchases load, shows none.
     */
    override fun onTaskStarted(taskTag: String) {
        if(!loaded) {
            showLoading()
        }
    }

    /**
     * Lets the base class act first, then routes the result by tag. The request code of a
     * purchases task is used as its page number, and other tags are ignored here.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)

        when (taskTag) {
            "UZV" -> handlePurchasesResponse(taskTag, response, requestCode)
            "1pmr" -> handleSimpleResponse(taskTag, response)
        }
    }

    /**
     * Sets the base-class pendingErrorToast flag and reloads page 1 of the tab the pager shows.
     */
    fun onRetryRequested() {
        pendingErrorToast = true
        loadPurchases()
    }

    /**
     * Only purchases tasks are retried here, and the request code becomes the page to reload.
     */
    override fun onRetryTask(taskTag: String, requestCode: Int) {
        when (taskTag) {
            "UZV" -> loadPurchases(requestCode)
        }
    }


    override fun getRootLayout(): CoordinatorLayout
        = requireView().findViewById(R.id.coordinator)

    private fun showContent() {
        val layoutNoTickets = requireView().findViewById<View>(R.id.layout_no_tickets)
        UiHelper.fadeView(layoutNoTickets, false, attachedContext!!)
        requireView().findViewById<TabLayout>(R.id.tabs).visibility = View.VISIBLE
        requireView().findViewById<ViewPager>(R.id.pager).visibility = View.VISIBLE
    }

    /**
     * The host must implement OnPurchasesInteractionListener; any other host fails at attach with
     * a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPurchasesInteractionListener) {
            interactionListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnPurchasesFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Tabs are tied to the pager, and the pager gets a TabsPagerAdapter on the child fragment
     * manager. The swipe layout is disabled but still receives the pager, its colours and this
     * fragment as refresh listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_purchases, container, false)
        val layout = view.findViewById<TabLayout>(R.id.tabs)
        layout.setupWithViewPager(view.findViewById(R.id.pager))

        pagerAdapter = TabsPagerAdapter(childFragmentManager, this.attachedContext!!)
        view.findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
        view.findViewById<SwipeRefreshViewPagerLayout?>(R.id.swipeRefresh)?.let {
            it.isEnabled = false
        }
        view.findViewById<SwipeRefreshViewPagerLayout?>(R.id.swipeRefresh)?.let {
            it.setPager(view.findViewById(R.id.pager))
        }
        view.findViewById<SwipeRefreshViewPagerLayout?>(R.id.swipeRefresh)?.let {
            it.setColorSchemeResources(
                R.color.route_default, R.color.realtime_time)
        }
        view.findViewById<SwipeRefreshViewPagerLayout?>(R.id.swipeRefresh)?.let {
            it.setOnRefreshListener(this)
        }
        // The FAB always asks the host to retry. Only finishLoading enables it, in the
        // unauthorized-without-token case.
        view.findViewById<ExtendedFloatingActionButton>(R.id.fab).setOnClickListener {
            interactionListener?.onRetry()
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the host reference so no callback reaches a host after detach.
        interactionListener = null
    }

    /**
     * Loads only a tab whose list is still null, and loadPurchases then reads the new pager
     * position to pick the list. Opening the expired tab is logged as "tab_scaduti" every time.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                if (currentPurchases == null)
                    loadPurchases()
            }
            1 -> {
                logEvent("tab_scaduti")
                if (expiredPurchases == null)
                    loadPurchases()
            }
        }
    }

    /**
     * Mirrors onResume, so page changes and events are received only while the fragment is
     * resumed. Registration errors are logged rather than thrown.
     */
    override fun onPause() {
        requireView().findViewById<ViewPager>(R.id.pager).removeOnPageChangeListener(this)
        try {
            EventBus.getDefault().unregister(this)
        } catch (thr: Exception) {
            Logger.logException(thr)
        }
        super.onPause()
    }

    /**
     * Runs on every return to the screen: the FAB is disabled and page 1 of the current tab is
     * reloaded, so the cached lists are replaced when the result arrives.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)

        try {
            EventBus.getDefault().register(this)
        } catch (thr : Exception) {
            Logger.logException(thr)
        }
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab).isEnabled = false
        loadPurchases()

        UiHelper.setActivityTitleRes(
            lifecycleActivity,
            R.string.title_my_tickets)
    }

    /**
     * onStart runs before onResume, so the tabs and pager are hidden before the load begins.
     */
    override fun onStart() {
        super.onStart()
        showLoadingState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        actionBar?.setDisplayOptions(0, 16)

        actionBar?.setDisplayOptions(View.GONE)

        setTitleRes(R.string.title_my_tickets)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    interface OnPurchasesInteractionListener {
        fun onRetry()
        fun onBuyTickets()
    }

    /**
     * Pull-to-refresh only cancels the pending request and starts no new load. The swipe layout is
     * also disabled in onCreateView.
     */
    override fun onRefresh() {
        cancelLoading()
    }

    override fun getScreenName() = "biglietti acquistati"

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): Fragment = PurchasesFragment().withArguments(Bundle().apply {  })
    }
}
