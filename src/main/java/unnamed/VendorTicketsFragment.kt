/*
 * Shows the tickets of a single vendor in a refreshable list and lets the user contact that
 * vendor. The vendor arrives as JSON in the arguments and is parsed in onCreate. It is then used
 * for the request, the title, the menu and click callbacks. Each loadPage call cancels any running
 * request and starts a products request for the vendor id. The result comes back through
 * onTaskFinished, which fills the shared products list and creates or refreshes the adapter.
 * Clicks on products and on the vendor header are forwarded to the host activity, which must
 * implement VendorTicketsListener.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class VendorTicketsFragment : PagedListFragment(), ProductListAdapter.ProductClickListener, View.OnClickListener {

    companion object {
        /**
         * Serializes the vendor to JSON under "param_vendor", the same key onCreate checks for and
         * parses, so the two must stay in sync.
         */
        fun newInstance(vendor: Vendor): Fragment {
            return VendorTicketsFragment().withArguments(
                Bundle().apply {
                    putString("param_vendor", vendor.toJson())
                }
            )
        }
    }

    /**
     * Backing list shared with the adapter by reference, so changes here show once
     * notifyDataSetChanged is called.
     */
    private val products = ArrayList<Ticket>()

    /**
     * Null until the first successful response, and handleProductsResponse uses that to choose
     * between creating the adapter and refreshing it.
     */
    private var adapter: ProductListAdapter? = null

    /**
     * Set in onAttach and cleared in onDetach, so callbacks outside that window are dropped by the
     * safe calls.
     */
    private var listener: VendorTicketsListener? = null

    private lateinit var vendor: Vendor

    /**
     * Handle of the latest products request, kept so a new load can cancel the previous one.
     */
    private var pendingRequest: Future<*>? = null

    private fun cancelPendingRequest() = cancelFuture(pendingRequest)

    @LayoutRes
    override fun getLayoutId(): Int {
        return R.layout.fragment_vendor_tickets
    }

    @LayoutRes
    override fun getEmptyViewId(): Int {
        return R.layout.view_empty
    }

    fun getHasMore(): Boolean {
        return false
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun isDataLoaded(): Boolean {
        return false
    }

    override fun onRetryTask(taskTag: String, actionId: Int) {
        // do nothing
    }

    override fun getScreenName(): String {
        return "vendor_tickets"
    }

    override fun cancelPendingWork() {
        // do nothing
    }

    override fun isSwipeable(position: Int): Boolean {
        return false
    }

    override fun shouldAddDivider(): Boolean {
        return false
    }

    override fun isSwipeToDeleteEnabled(): Boolean {
        return false
    }

    /**
     * The page number is not passed on, so every call issues the same request for the vendor id.
     */
    override fun loadPage(page: Int) {
        loadProducts()
    }

    private fun loadProducts() {
        // Cancelling first means at most one products request is tracked at a time.
        cancelPendingRequest()
        pendingRequest = launchTask(
            ProductsRequest(
                appContext!!,
                agencyId = vendor.id
            ), true
        )
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)

        // Only tasks with this tag show the loading state, and only when it is not already
        // showing.
        if (taskTag == "O6x7" && !isLoading)
            showLoading()
    }

    override fun onTaskFinished(taskTag: String, response: Response?, actionId: Int) {
        super.onTaskFinished(taskTag, response, actionId)

        if (taskTag == "O6x7")
            handleProductsResponse(taskTag, response, actionId)
    }

    /**
     * Success fills the list; an unauthorized response logs out; a server message shows a dialog;
     * and a null or unmatched response falls through to the connection error. Loading is hidden on
     * every path.
     */
    private fun handleProductsResponse(taskTag: String, response: Response?, actionId: Int) {
        // hide dialog
        try {
            if (response != null) {
                // check for errors
                if (response.isSuccess) {
                    // update has next
                    val productsResponse = response as ProductsResponse
                    // The cast assumes any successful response arriving under this tag is a
                    // ProductsResponse.
                    hasMore = productsResponse.hasNext()

                    // clear old entries if we're at page 1
                    if (actionId == 1)
                        // For example, with 20 items shown and 10 received, actionId 1 leaves 10
                        // items, while any other value leaves 30.
                        products.clear()

                    // add all products to list
                    productsResponse.products?.let { products.addAll(it) }

                    // show the list
                    val currentAdapter = adapter
                    // The first success creates the adapter over the same products list and
                    // installs it with setupAdapter. Later successes only refresh it.
                    if (currentAdapter == null) {
                        // create adapter
                        adapter =
                            ProductListAdapter(
                                attachedContext!!,
                                products,
                                this
                            )

                        // update the adapter
                        setupAdapter()
                        // The early returns skip the connection error below, while the finally
                        // block still hides loading.
                        return
                    }

                    currentAdapter.notifyDataSetChanged()
                    return
                }

                if (response.isUnauthorized) {
                    logout()
                    return
                }

                if (response.hasErrorMessage()) {
                    // The dialog is skipped when the fragment is no longer added, but the return
                    // still prevents the connection error.
                    if (isAdded)
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    return
                }
            }

            // handle a missing or unhandled response
            showConnectionError(true, taskTag, actionId)
        } finally {
            // Runs after every path above, including the early returns.
            hideLoading()
        }
    }

    override fun onProductSelected(product: Ticket) {
        listener?.onProductClicked(product)
    }

    override fun getSmartRecyclerView(): SmartRecyclerView? {
        return view?.findViewById(R.id.smartRecyclerView)
    }

    override fun getRootLayout(): CoordinatorLayout {
        // Throws if called while the fragment has no view.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipe_refresh)
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }


    //region Life-cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vendor_tickets, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set options enabled
        setHasOptionsMenu(true)

        // ensure we have params
        if (!hasArguments("param_vendor"))
            // Parsing the vendor relies on this argument, so a fragment created without
            // newInstance fails here.
            throw RuntimeException("Missing parameter!!")

        // get params
        vendor = GsonWrapper.getOrCreateGson().fromJson(requireArguments().getString("param_vendor")!!, Vendor::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val small = 30f
        // Rounds the vendor header with a radius of 30 and makes it clickable, with clicks handled
        // in onClick.
        ViewUtils.setCornerRadius(requireView().findViewById(R.id.vendor_holder), small)
        requireView().findViewById<ConstraintLayout>(R.id.vendor_holder).setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement the listener, otherwise attaching throws.
        if (context is VendorTicketsListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnVendorTicketsFragmentInteractionListener")
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()

        // set the new title
        val title = vendor.name!!
        activity?.title = title

        // update activity title
        UiHelper.setActivityTitleText(lifecycleActivity, title)
    }
    //endregion


    //region Options menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items added by others before inflating this fragment's menu.
        menu.clear()
        inflater.inflate(R.menu.activity_vendor_tickets, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // update menu visibility
        menu.findItem(R.id.menu_phone).isVisible = !vendor.phone.isNullOrEmpty()
        menu.findItem(R.id.menu_email).isVisible = !vendor.email.isNullOrEmpty()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // handle operations
            R.id.menu_email -> {
                context?.let { context ->
                    try {
                        // A mailto URI sent with ACTION_SENDTO limits the chooser to email apps,
                        // and the subject is prefilled with the app name.
                        val uri =
                            Uri.fromParts("mailto", vendor.email, null)
                        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.grubex_app_name))
                        }
                        context.startActivity(
                            Intent.createChooser(
                                intent,
                                context.getString(R.string.title_send_email)
                            )
                        )
                    } catch (ex: ActivityNotFoundException) {
                        // With no app able to send email, the error is only printed and the tap
                        // does nothing.
                        ex.printStackTrace()
                    }
                }
            }

            R.id.menu_phone -> {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + vendor.phone)
                )
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                }
            }
        }

        // Always defers to the superclass result, even for items handled above.
        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region View.OnClickListener
    override fun onClick(v: View?) {
        // Only the vendor header's id is handled here, and other views are ignored.
        if (v?.id == R.id.vendor_holder)
            listener?.onVendorSelected(vendor)
    }
    //endregion


    interface VendorTicketsListener {

        /**
         * Implemented by the host activity, which receives product taps from the adapter and
         * vendor header taps.
         */
        fun onProductClicked(product: Ticket)
        fun onVendorSelected(vendor: Vendor)
    }
}
