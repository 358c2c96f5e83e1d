/*
 * Screen that loads the vendor list with one background request and shows it in a recycler view.
 * onViewCreated sets up the list and starts the load. The base class reports task start and
 * finish, and only the agencies tag drives the spinner and the result. A success installs a
 * VendorAdapter whose selection is forwarded to the attached host. Failures lead to a retry
 * prompt, a logout or the server's message.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.AgenciesResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

/**
 * The ticket search by vendor: lists the vendors (AgenciesRequest) and hands the chosen one to the host's
 * Listener, which opens that vendor's catalogue.
 */
class SearchTicketsFragment : BaseFragment(), VendorAdapter.VendorListener {

    interface Listener {
        fun onVendorChosenForTicket(vendor: Vendor)
    }

    /**
     * Set in onAttach and cleared in onDetach, so a selection after detach is dropped.
     */
    private var listener: Listener? = null
    /**
     * Handle of the running load, kept so that a new load or cancelPendingWork can cancel it.
     */
    private var loadTask: Future<*>? = null

    override fun getScreenName(): String = "search_tickets"

    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    override fun shouldCheckAppStatus(): Boolean? = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement Listener fails at attach time, not at the first selection.
        listener = context as? Listener ?: throw RuntimeException("$context must implement SearchTicketsFragment.Listener")
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_vendor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SmartRecyclerView>(R.id.recyclerView).recyclerView.layoutManager = LinearLayoutManager(context)
        loadVendors()
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.vendors)
    }

    private fun loadVendors() {
        // Cancelling first keeps at most one load running when a retry comes while an earlier load
        // is still pending.
        cancelPendingWork()
        // Uses the application context, so the request holds no reference to the screen.
        loadTask = launchTask(AgenciesRequest(appContext!!), true)
    }

    override fun cancelPendingWork() {
        cancelFuture(loadTask)
    }

    /**
     * Every retry reloads the vendors, whatever the tag.
     */
    override fun onRetryTask(taskTag: String, page: Int) {
        loadVendors()
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if (taskTag == AGENCIES_TASK_TAG) showLoading()
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        super.onTaskFinished(taskTag, response, page)
        // Callbacks for other tasks get only the base-class handling.
        if (taskTag != AGENCIES_TASK_TAG) return
        hideLoading()
        when {
            // No response at all is treated as a connection problem, shown with a retry.
            response == null -> showConnectionError(true, taskTag)
            // A missing agencies list becomes an empty adapter rather than leaving the previous
            // one in place.
            response.isSuccess -> requireView().findViewById<SmartRecyclerView>(R.id.recyclerView).recyclerView.adapter =
                VendorAdapter(requireContext(), (response as AgenciesResponse).agencies ?: ArrayList(), this)
            // An unauthorized reply signs the user out instead of showing an error.
            response.isUnauthorized -> logout()
            // The server's message is shown only while the fragment is added and started;
            // otherwise it is dropped.
            response.hasErrorMessage() -> if (isAddedAndStarted) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            else -> showGenericError(true, taskTag)
        }
    }

    override fun onVendorSelected(vendor: Vendor) {
        listener?.onVendorChosenForTicket(vendor)
    }

    companion object {
        /** Task tag of AgenciesRequest. */
        private const val AGENCIES_TASK_TAG = "rZogx5"

        fun newInstance(): Fragment = SearchTicketsFragment()
    }
}
