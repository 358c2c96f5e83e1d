/*
 * Shows a paged, refreshable list of vendors for the user to pick one, forwarding the choice to
 * the host through VendorSelectionListener. The paged base calls loadPage, which cancels any
 * earlier load and launches an AgenciesRequest. Tasks tagged "rZogx5" come back through
 * onTaskStarted and onTaskFinished into handleAgenciesResponse, which updates the shared vendors
 * list, creates the adapter on the first success and notifies it afterwards. Unauthorized replies
 * log the user out; other failures show a message dialog or a connection error.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.AgenciesResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class SelectVendorFragment : PagedListFragment() , VendorAdapter.VendorListener {

    /**
     * Always reports no data loaded, whatever vendors holds.
     */
    override fun isDataLoaded(): Boolean = false
    companion object {
        fun newInstance(): Fragment {
            return SelectVendorFragment()
        }
    }

    override fun getScreenName(): String
        = "select_vendor_ticket"
    override fun getRootLayout(): CoordinatorLayout
        = requireView().findViewById(R.id.coordinator)


    /**
     * The adapter is built on this same instance, so clearing or appending here changes what it
     * shows, and it must be notified afterwards.
     */
    private val vendors : ArrayList<Vendor> = arrayListOf()
    private var vendorAdapter: VendorAdapter? = null

    private var listener: VendorSelectionListener? = null

   private var loadTask : Future<*>? = null

    private fun  cancelLoad() = cancelFuture(loadTask)


     private fun loadAgencies(page: Int) {
        // Cancelling first keeps only the latest page request running, so an older reply cannot
        // arrive after a newer one.
        cancelLoad()
        loadTask = launchTask(AgenciesRequest(appContext!!, page), true)
    }

    /**
     * hideLoading runs in finally for every outcome, including logout and early returns.
     */
    private fun handleAgenciesResponse(taskTag : String, response : Response?, failureCount : Int) {
        try {
            if(response!=null) {
                if (response.isSuccess) {
                    val resp = response as AgenciesResponse
                    // The base is told whether more pages exist before the list is changed.
                    setHasMore(resp.hasNext())
                    // The list is emptied only when failureCount is 1; for any other count the new
                    // agencies are appended to the rows already present.
                    if(failureCount==1) vendors.clear()
                    if(resp.agencies!=null) vendors.addAll(resp.agencies!!)
                    // The first success creates the adapter and setupAdapter attaches it; later
                    // successes only refresh the existing one.
                    if(vendorAdapter==null)
                    {
                        vendorAdapter = VendorAdapter(attachedContext!!,vendors,this)
                        setupAdapter()
                    }
                    else vendorAdapter!!.notifyDataSetChanged()
                    return
                }
                else if(response.isUnauthorized) {
                    // Unauthorized replies log the user out instead of showing an error.
                    logout()
                    return
                }
                else if(response.hasErrorMessage())
                {
                    // The isAdded check keeps attachedContext!! from being reached while detached.
                    if(isAdded) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    return
                }
            }

            // Reached for a null response, or a failure that is neither unauthorized nor carrying
            // a message; tag and failureCount are passed on to the base.
            showConnectionError(true,taskTag,failureCount)
        } finally {
            hideLoading()
        }
    }


    override fun getRefreshLayout(): SwipeRefreshLayout?
        = view?.findViewById(R.id.swipeToRefresh)


    override fun onTaskStarted(taskTag : String) {
        super.onTaskStarted(taskTag)
        // showLoading is skipped when isLoading already reports true, so a loading state already
        // shown is not started twice.
        if(taskTag == "rZogx5" && !isLoading)
        {
            showLoading()
        }
    }

    override fun isSwipeable(position: Int): Boolean = false

    override fun onTaskFinished(taskTag : String , response : Response?, failureCount : Int) {
        super.onTaskFinished(taskTag, response, failureCount)
        if(taskTag == "rZogx5") {
            handleAgenciesResponse(taskTag, response, failureCount)
            return
        }
    }

    override fun onRetryTask(taskTag: String, failureCount: Int) {
    }


    //region FRAGMENT EVENTS


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast with the elvis throw fails attachment when the host does not implement
        // VendorSelectionListener.
        listener = (context as? VendorSelectionListener) ?: throw RuntimeException(context.toString() + " must implement OnSelectVendorForTicketFragmentInteractionListener")

    }

    override fun onDetach() {
        // Cleared before super.onDetach, so a vendor tap after detaching is dropped by the safe
        // call in onVendorSelected.
        listener = null
        super.onDetach()
    }

    override fun cancelPendingWork() {

    }

    //endregion


    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.vendors)
        // Sets the fragment's own title and the activity title to the same vendors string.
        UiHelper.setActivityTitleText(lifecycleActivity,getString(R.string.vendors))
    }

    override fun shouldCheckAppStatus(): Boolean? = false

    override fun onVendorSelected(vendor: Vendor) {
        listener?.onVendorSelected(vendor)
    }

    override fun getLayoutId(): Int
        =  R.layout.fragment_select_vendor


    /**
     * Page one replaces the list; a later page is appended to it.
     */
    override fun loadPage(page: Int) {
        loadAgencies(page)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>?
        = vendorAdapter

    override fun getSmartRecyclerView(): SmartRecyclerView?
        = view?.findViewById(R.id.recyclerView)

    override fun getEmptyViewId(): Int
        = 0

    override fun isSwipeToDeleteEnabled(): Boolean = false

    override fun isRefreshEnabled(): Boolean = true

    interface VendorSelectionListener {
        fun onVendorSelected(vendor: Vendor)
    }

}
