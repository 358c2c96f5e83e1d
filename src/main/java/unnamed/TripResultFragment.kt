/*
 * Shows the product list for a trip and passes the user's choices to the hosting activity.
 * loadPage, onRefresh and onRetryTask all go through loadProducts, which starts a ProductsRequest
 * through the base class task machinery. The task callbacks are matched on the tag "O6x7": a start
 * shows the loading state, and a finish goes to handleProductsResponse. That method builds a new
 * ProductListAdapter on success, logs out on an unauthorized reply, shows a dialog on an error
 * message and otherwise shows a retryable connection error. The host must implement
 * TripResultListener, which receives product selections and cart clicks between onAttach and
 * onDetach.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse
import it.fenvivo.generic.views.SmartRecyclerView
import java.util.concurrent.Future

class TripResultFragment : PagedListFragment(), View.OnClickListener, ProductListAdapter.ProductClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so the ?. calls do nothing while the fragment is
     * detached.
     */
    private var listener: TripResultListener? = null
    private var adapter: ProductListAdapter? = null

    // region Data

    private var pendingRequest: Future<*>? = null

    // endregion

    override fun getLayoutId() = R.layout.smart_trip_result_fragment

    override fun getEmptyViewId() = R.layout.smart_trip_result_fragment_empty

    override fun getScreenName() = "Lista_prodotti"

    override fun isSwipeable(position: Int) = false

    override fun isSwipeToDeleteEnabled() = false

    override fun isDataLoaded() = false

    fun isAutoRefreshEnabled() = false

    public override fun isRefreshEnabled() = true

    override fun getSmartRecyclerView(): SmartRecyclerView? = view?.findViewById<SmartRecyclerView>(R.id.recycler_view)

    override fun getAdapter() = adapter

    /**
     * Uses view!!, so this throws if it is called before the view is created or after it is
     * destroyed.
     */
    override fun getRootLayout() = view!!.findViewById<CoordinatorLayout>(R.id.coordinator)

    override fun getRefreshLayout(): SwipeRefreshLayout? = view?.findViewById<SwipeRefreshLayout>(R.id.refresh_view)



    fun cancelRequest() {
        cancelFuture(pendingRequest)
    }

    fun loadProducts() {
        cancelRequest()

        // Prepare request
        val request = ProductsRequest(appContext!!)

        // Execute request
        startTask(request, true)
    }

    fun handleProductsResponse(taskTag: String, response: Response?, requestCode: Int) {
        try {
            if (response == null) {
                showConnectionError(true, taskTag, requestCode)
                return
            }

            when {
                // Ok
                response.isSuccess -> {
                    // The cast and the !! assume every successful reply carries a product list. A
                    // failure here still reaches the finally block.
                    val products = (response as ProductsResponse).products!!

                    // Set adapter
                    adapter = ProductListAdapter(attachedContext!!, products, this)
                    // A new adapter is created for each successful load and replaces the previous
                    // one.
                    setupAdapter()
                }
                // The checks run in order, so a reply that is both unauthorized and carries an
                // error message causes a logout, not a dialog.
                response.isUnauthorized -> logout()
                response.hasErrorMessage() -> {
                    // The dialog is skipped when the fragment is not added and started, so the
                    // message is silently dropped.
                    if (isAddedAndStarted) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                }
                else -> showConnectionError(true, taskTag, requestCode)
            }
        } finally {
            // Runs on every path, including the early null return and exceptions, so the loading
            // state started in onTaskStarted is always cleared.
            hideLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        // The base class handles the result first, then only tasks tagged "O6x7" are routed here.
        super.onTaskFinished(taskTag, response, requestCode)
        when(taskTag) {
            "O6x7" -> handleProductsResponse(taskTag, response, requestCode)
        }

    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        when(taskTag) {
            "O6x7" -> showLoading()
        }
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {
        when (taskTag) {
            "O6x7" -> {
                // A retry of the tagged task repeats the whole load.
                loadProducts()
            }
        }
    }

    // region BaseListFragment overrides

    override fun loadPage(page: Int) {
        // The page number is ignored, so every page request reloads the full list.
        loadProducts()
    }

    // endregion


    override fun onRefresh() {
        // Refresh cancels the pending request and starts a new load.
        cancelRequest()
        loadProducts()
    }

    // region ProductListAdapter.ProductClickListener

    override fun onProductSelected(product: Product) {
        listener?.onProductSelected(product)
    }

    // endregion

    // region Fragment overrides

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching to a context that does not implement TripResultListener fails at once, not at
        // the first click.
        if (context !is TripResultListener)
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        else
            listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cart container is visible only when AppStorage reports trip-based tickets, but its
        // click listener is set either way.
        view.findViewById<ConstraintLayout>(R.id.trip_result_cart_container).visibility = if (AppStorage.getInstance().isTicketsTripBased) View.VISIBLE else View.GONE
        view.findViewById<ConstraintLayout>(R.id.trip_result_cart_container).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.trip_result_menu_label)
        // The title resource is applied both to the fragment and to the hosting activity on every
        // resume.
        UiHelper.setActivityTitleRes(getLifecycleActivity(), R.string.trip_result_menu_label)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.trip_result_cart_container -> {
                listener?.onCartClicked()
            }

        }
    }

    // endregion

    interface TripResultListener {
        fun onProductSelected(product: Product)
        fun onCartClicked()
    }

    companion object {

        fun newInstance(): Fragment {
            val args = Bundle()
            // The arguments Bundle is empty, because the fragment needs no input to start.
            return TripResultFragment().withArguments(args)
        }
    }


}
