/*
 * Shows a screen with the user's wallet statistics and a list of rewards. When a token is stored,
 * onResume launches a wallet request and a prizes request. The base class reports their progress
 * through onTaskStarted and onTaskFinished, and the task tag picks which loading indicator to show
 * and which binder parses the result. The rewards list is shared with the adapter and refilled in
 * place. Clicks go to the host activity, which must implement Listener or onAttach throws.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.PrizesListResponse
import it.fenvivo.generic.rest.response.fut.WalletResponse
import it.fenvivo.generic.views.ActivityStatView
import it.fenvivo.generic.views.LoadingParentView
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

/**
 * Implements RewardsAdapter.Listener to receive reward taps from the list, and
 * View.OnClickListener for the two clickable views wired up in onCreateView.
 */
class RewardsFragment : BaseFragment(),  RewardsAdapter.Listener, View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach; every call uses ?. so events that arrive while
     * detached are dropped.
     */
    private var listener: Listener? = null
    /**
     * The adapter holds this same instance, so it must be cleared and refilled rather than
     * reassigned, or the list would stop showing updates.
     */
    private val rewards = ArrayList<Reward>()
    private var adapter: RewardsAdapter? = null

    /**
     * Each Future is kept so that starting a new request of the same kind first cancels the
     * previous one, leaving at most one wallet and one prizes request in flight.
     */
    private var walletTask: Future<*>? = null
    private var prizesTask: Future<*>? = null

    override fun getScreenName() = "Attività"

    override fun cancelPendingWork() { }

    interface Listener {
        fun onRewardSelected(challenge: Reward)
        fun onCloseRequested()
        fun onAddRequested()
    }

    /**
     * The adapter is built here but only attached to the RecyclerView in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_rewards, container, false)
        val layoutManager2 = LinearLayoutManager(context)
        layoutManager2.orientation = LinearLayoutManager.VERTICAL
        v.findViewById<SmartRecyclerView>(R.id.rewardsList).recyclerView.layoutManager = layoutManager2
        adapter = RewardsAdapter(rewards, requireContext(), this)
        v.findViewById<ConstraintLayout>(R.id.clickableLayout).setOnClickListener(this)
        v.findViewById<AppCompatButton>(R.id.clickableButton).setOnClickListener(this)
        return v
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {

    }

    /**
     * A finished task tagged "RLfNi" is bound as a prize list and one tagged "6mUf" as a wallet;
     * any other tag is only passed to the base class.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)
        if(taskTag == "RLfNi")
            bindPrizesResponse(response, requestCode)
        else if(taskTag == "6mUf")
            bindWalletResponse(response)
    }

    /**
     * The tags match onTaskFinished, so each indicator shown here is hidden again by the finally
     * block of the matching binder.
     */
    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if(taskTag == "RLfNi")
            requireView().findViewById<LoadingParentView>(R.id.loadingParent).showProgress()
        else if(taskTag == "6mUf"){
            requireView().findViewById<ActivityStatView>(R.id.distanceStat).showLoading()
            requireView().findViewById<ActivityStatView>(R.id.levelStat).showLoading()
            requireView().findViewById<ActivityStatView>(R.id.durationStat).showLoading()
            requireView().findViewById<ProgressBar>(R.id.walletProgress).visibility = View.VISIBLE
        }
    }

    override fun getRootLayout(): CoordinatorLayout{
        return requireView().findViewById(R.id.coordinator)
    }

    private fun cancelWalletRequest() {
        cancelFuture(walletTask)
    }

    private fun cancelPrizesRequest() {
        cancelFuture(prizesTask)
    }

    private fun requestWallet() {
        cancelWalletRequest()
        // appContext!! throws if the fragment has no application context at this point.
        walletTask = launchTask(WalletRequest(appContext!!), false)
    }

    private fun requestPrizes() {
        cancelPrizesRequest()
        prizesTask = launchTask(PrizesRequest(appContext!!), false)
    }

    /**
     * Checks the outcomes in a fixed order: success fills the stats, unauthorized logs out, a
     * server message is shown in a dialog only while the fragment is added, and anything else,
     * including a null response, shows a connection error. The finally block restores the stat
     * views and hides the progress bar even if the cast or formatting throws.
     */
    private fun bindWalletResponse(response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    val wallet = (response as WalletResponse).wallet
                    // A missing wallet or missing field is formatted as 0, for example a null
                    // distance becomes formatDistance(0, ...).
                    requireView().findViewById<ActivityStatView>(R.id.distanceStat).value = (ArrivalTextFormatter.formatDistance(wallet?.distance
                            ?: 0,
                            appContext!!))
                    requireView().findViewById<ActivityStatView>(R.id.durationStat).value = (ArrivalTextFormatter.formatDuration((wallet?.duration
                            ?: 0),
                            appContext!!))
                    // Appends a space and a star character after the level name.
                    requireView().findViewById<ActivityStatView>(R.id.levelStat).value = (wallet?.levelName + " \u272A")
                    // When the count is null the text shows "0".
                    requireView().findViewById<AppCompatTextView>(R.id.countText).text = (wallet?.count?.toString() ?: "0")
                }
                else if (response.isUnauthorized)
                    logout()
                else if (response.hasErrorMessage()) {
                    if (isAdded)
                        UiHelper.showCancelableMessageDialog(attachedContext!!, response.errorMessage!!, false)
                }
                else showConnectionError(false)
            }
            else showConnectionError(false)
        }
        finally {
            requireView().findViewById<ActivityStatView>(R.id.distanceStat).showContent()
            requireView().findViewById<ActivityStatView>(R.id.levelStat).showContent()
            requireView().findViewById<ActivityStatView>(R.id.durationStat).showContent()
            requireView().findViewById<ProgressBar>(R.id.walletProgress).visibility = View.GONE
        }
    }

    override fun onRewardClick(reward: Reward) {
        listener?.onRewardSelected(reward)
    }

    /**
     * Follows the same outcome order as bindWalletResponse. The finally block always hides the
     * list's progress view.
     */
    private fun bindPrizesResponse(response: Response?, requestCode: Int) {
        try {
            if(response != null) {
                if (response.isSuccess) {
                    val r = (response as PrizesListResponse)
                    rewards.clear()
                    // A successful response that carries no results leaves the list empty.
                    r.results?.let { rewards.addAll(it) }
                    adapter?.notifyDataSetChanged()
                }
                else if(response.isUnauthorized)
                    logout()
                else if(response.hasErrorMessage()) {
                    if(isAdded)
                        UiHelper.showCancelableMessageDialog(attachedContext!!, response.errorMessage!!, false)
                }
                else showConnectionError(false)
            }
            else showConnectionError(false)
        }
        finally {
            requireView().findViewById<LoadingParentView>(R.id.loadingParent).hideProgress()
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement Listener, so the
     * listener calls later on cannot silently do nothing while attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnActivitiesFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        @JvmStatic val TAG: String = RewardsFragment::class.java.simpleName
        fun getTag(): String { return TAG }
        @JvmStatic fun newInstance(): Fragment { return RewardsFragment() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes items that other parts of the screen already added, so only
        // menu_tracker's items remain.
        menu.clear()
        inflater.inflate(R.menu.menu_tracker, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the location-info item is handled here; it opens the tracker dialog and consumes
        // the event, and every other item goes to the superclass.
        return if(item.itemId == R.id.tracker_location_info) {
            val controller = TrackerHomeDialogFragment.newInstance(null, false)
            controller.show(parentFragmentManager, "TrackerHomeDialogFragment")
            true
        }
        else super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two-argument call clears only the custom-view flag. The next single-argument call
        // replaces every display option with just the title, which is why home-as-up is switched
        // back on after it.
        actionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    /**
     * The data is fetched again on every resume, so coming back to this screen refreshes both the
     * wallet and the rewards. Without a token, no request is made.
     */
    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_activity_rewards)
        if(adapter != null) {
            requireView().findViewById<SmartRecyclerView>(R.id.rewardsList).recyclerView.adapter = adapter
        }
        if(AppStorage.getInstance().hasToken()) {
            requestWallet()
            requestPrizes()
        }
    }

    /**
     * The logged-out panel is hidden or shown from the stored token each time the fragment starts,
     * before onResume decides whether to fetch.
     */
    override fun onStart() {
        super.onStart()
        if(AppStorage.getInstance().hasToken()) {
            requireView().findViewById<ConstraintLayout>(R.id.loggedOutLayout).visibility = View.GONE
        }
        else requireView().findViewById<ConstraintLayout>(R.id.loggedOutLayout).visibility = View.VISIBLE
    }

    /**
     * The button asks the host to close and the layout asks it to add; clicks from other views are
     * ignored.
     */
    override fun onClick(v: View?) {
        v?.id?.let {
            when(it) {
                R.id.clickableButton -> listener?.onCloseRequested()
                R.id.clickableLayout -> listener?.onAddRequested()
            }
        }
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }
}
