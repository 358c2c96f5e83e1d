/*
 * Shows the user's purchased tickets in one of two lists, current or expired, chosen by the
 * key_show_valid argument. Pages are requested through PurchaseListRequest with launchTask.
 * Results arrive as a sticky PurchasesEvent on the EventBus while the fragment is resumed, and are
 * merged into the purchases list that the adapter shows. In the expired list, selecting expired
 * tickets opens a contextual action bar whose delete item asks for confirmation and then launches
 * TicketDeleteTask; a RefreshEvent closes the bar. Taps outside selection mode go to the host,
 * which must implement PurchaseClickListener.
 */
package it.fenvivo.generic.fragments

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.Logger
import unnamed.PagedListFragment
import unnamed.PurchaseListRequest
import unnamed.PurchasesAdapter
import unnamed.PurchasesEvent
import unnamed.RefreshEvent
import androidx.appcompat.view.ActionMode as SelectionActionMode
import unnamed.Ticket2
import unnamed.TicketDeleteTask
import androidx.appcompat.app.AppCompatActivity
import unnamed.UiHelper

open class PurchasesFragment : PagedListFragment(), PurchasesAdapter.OnPurchaseClickListener {

    interface PurchaseClickListener {
        fun onPurchaseClicked(purchase: Ticket2)
    }

    /**
     * True shows current tickets and false shows expired ones. It is set once in onCreate and is
     * read by loading, event filtering and long-click handling.
     */
    private var showValid = true
    private var listener: PurchaseClickListener? = null
    /**
     * This is the list handed to the adapter in onViewCreated. It is changed in place and followed
     * by notifyDataSetChanged, so it must never be replaced with another list.
     */
    val purchases = ArrayList<Ticket2>()
    private var adapter: PurchasesAdapter? = null

    /**
     * Non-null only while the selection bar is shown; onPurchaseClick uses it to choose between
     * selecting a ticket and opening it.
     */
    private var actionMode: SelectionActionMode? = null
    /**
     * Handles of the running list and delete tasks, kept so that each new launch can cancel the
     * previous one.
     */
    var purchasesTask: Future<*>? = null
    var deleteTask: Future<*>? = null

    fun cancelDeleteTask() {
        cancelFuture(deleteTask)
    }

    fun cancelPurchasesTask() {
        cancelFuture(purchasesTask)
    }

    /**
     * The selected tickets' ids are spread as varargs into a single TicketDeleteTask, so every
     * selected ticket must have a non-null id.
     */
    private fun deleteSelectedTickets() {
        cancelDeleteTask()
        val selectedPurchases = adapter?.getSelectedPurchases()
        val context = requireAppContext()!!
        deleteTask = launchTask(TicketDeleteTask(context, *selectedPurchases!!.map { it.id!! }.toTypedArray()), true)
    }

    override fun cancelPendingWork() {

    }

    override fun loadPage(page: Int) {
        loadPurchases(page)
    }

    /**
     * Cancels any list request that is still running, so that pages from two requests can't
     * interleave. The request receives the inverse of showValid. Page 1 makes onPurchases clear
     * the list when the result arrives.
     */
    fun loadPurchases(page: Int = 1, showProgressBar: Boolean? = null) {
        cancelPurchasesTask()
        purchasesTask = launchTask(PurchaseListRequest(requireAppContext()!!, !showValid, page), true)
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getEmptyViewId(): Int {
        return R.layout.fragment_news
    }

    override fun isDataLoaded(): Boolean {
        return false
    }

    override fun onRefresh() {
        // Uses the default page 1, so a refresh replaces the whole list.
        loadPurchases(showProgressBar = !showValid)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_purchases_list
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipe_layout)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun onPurchaseClick(purchase: Ticket2, position: Int) {
        if (actionMode != null) {
            toggleSelection(purchase, position)
        } else {
            listener?.onPurchaseClicked(purchase)
        }
    }

    /**
     * Selection exists only in the expired list, so long clicks on the current list are ignored.
     */
    override fun onPurchaseLongClick(purchase: Ticket2, position: Int) {
        if (showValid) return
        toggleSelection(purchase, position)
    }

    override fun onRetryTask(taskTag: String, p1: Int) {

    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.list)
    }

    override fun getScreenName(): String {
        return ""
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun isSwipeable(position: Int): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement PurchaseClickListener; if it doesn't, attaching fails at once.
        if (context !is PurchaseClickListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        } else {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument is required. newInstance always sets it, and a fragment built any other way
        // fails here.
        arguments?.takeIf { it.containsKey("key_show_valid") } ?: throw RuntimeException("Parametro mancante!!")
        showValid = requireArguments().getBoolean("key_show_valid")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun shouldAddDivider(): Boolean {
        return false
    }

    override fun onPause() {
        try {
            // Registration lasts only while the fragment is resumed, so events are received only
            // then. A failure is logged rather than thrown.
            EventBus.getDefault().unregister(this)
        } catch (ex: Exception) {
            Logger.logError(ex)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Because onPurchases is sticky, registering here delivers the last PurchasesEvent
            // again, which restores the list after a pause.
            EventBus.getDefault().register(this)
        } catch (ex: Exception) {
            Logger.logError(ex)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = PurchasesAdapter(requireAttachedContext()!!, purchases, this)
    }

    inner class ActionModeCallback : SelectionActionMode.Callback {
        override fun onDestroyActionMode(actionMode: SelectionActionMode) {
            // Runs whether the bar is closed by the user, by toggleSelection or after a deletion.
            // Resetting actionMode lets the next selection open a new bar.
            adapter?.clearSelection()
            this@PurchasesFragment.actionMode = null
        }

        override fun onPrepareActionMode(actionMode: SelectionActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(actionMode: SelectionActionMode, menuItem: MenuItem): Boolean {
            if (menuItem.itemId == R.id.menu_delete_tickets) {
                // With no adapter, the count falls back to 2 to pick the plural wording. Deletion
                // starts only from the positive button.
                UiHelper.showTwoButtonDialog(
                    requireAttachedContext()!!,
                    getString(R.string.app_name),
                    resources.getQuantityString(R.plurals.delete_tickets_confirm, adapter?.getSelectedCount() ?: 2),
                    false, { _, _ ->
                        deleteSelectedTickets()
                    }, null)
                return true
            }
            return false
        }

        override fun onCreateActionMode(actionMode: SelectionActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.menu_purchases_selection, menu)
            return true
        }
    }

    fun toggleSelection(purchase: Ticket2, position: Int) {
        // Only tickets whose expired flag is exactly true can be selected; a null flag counts as
        // not expired.
        if (purchase.expired != true) return
        adapter?.toggleSelection(position)
        val hasSelection = adapter?.hasSelection() ?: false
        // The bar opens on the first selection and closes when the last one is removed. Its title
        // then shows the number of selected tickets.
        if (hasSelection && actionMode == null) {
            actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(ActionModeCallback())
        } else if (!hasSelection && actionMode != null) {
            actionMode?.finish()
        }
        actionMode?.title = adapter?.getSelectedCount().toString()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onPurchases(event: PurchasesEvent?) {
        if (event == null) return
        val page = event.page
        // Takes the half of the event that matches this list. If that half is null, the event is
        // ignored and hasMore stays unchanged.
        val purchases = if (showValid) {
            event.currentPurchases
        } else {
            event.expiredPurchases
        } ?: return
        hasMore = event.hasNext
        if (page == 1) {
            this.purchases.clear()
        }
        this.purchases.addAll(purchases)
        // The check covers the whole accumulated list, across pages. For example, given A and B
        // (not validated, carnet X), C (validated, carnet X) and D (no carnet), the list keeps A,
        // C and D and removes B.
        if (showValid) {
            // Keep a single non-validated ticket for each carnet
            val carnetIds = ArrayList<String>()
            val it = this.purchases.iterator()
            while(it.hasNext()) {
                val purchase = it.next()
                if (purchase.validated == true) {
                    continue
                }
                val carnet = purchase.carnet
                if (carnet == null) {
                    continue
                } else {
                    // Every non-validated ticket that has a carnet must have a carnet id.
                    val id = carnet.id!!
                    if (carnetIds.contains(id)) {
                        it.remove()
                    } else {
                        carnetIds.add(id)
                    }
                }
            }
        }
        adapter?.notifyDataSetChanged()
        hideLoading()
        adapter?.updateLoading(hasMore)
    }

    @Subscribe
    fun onTicketsDeleted(event: RefreshEvent) {
        // The deletion result arrives as a RefreshEvent. Finishing the bar also clears the
        // selection.
        actionMode?.finish()
    }

    companion object {
        /**
         * This is the way to build the fragment, because onCreate requires the key_show_valid
         * argument.
         */
        fun newInstance(showValid: Boolean): Fragment {
            val args = Bundle()
            args.putBoolean("key_show_valid", showValid)
            return PurchasesFragment().withArguments(args)
        }
    }
}
