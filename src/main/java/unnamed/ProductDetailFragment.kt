/*
 * Base screen for showing one product, either on its own or as part of an existing purchase.
 * onCreate decodes the JSON arguments written by the companion factories into product and, for
 * purchases, into purchase. onViewCreated then fills the header and a VAT detail row from that
 * product. The host activity must implement OnDetailActionListener, which is captured in onAttach
 * and dropped in onDetach, and the add button in the options menu reports back through it. Because
 * product is lateinit, every view or menu step depends on onCreate having run first.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.LinearLayoutWithSeparator
import it.fenvivo.generic.views.TicketDetailItemView

abstract class ProductDetailFragment : BaseFragment() {
    /**
     * Set in onCreate from either key_product or the product inside key_purchase; reading it
     * earlier throws.
     */
    lateinit var product: Product
    /**
     * Non-null only when the fragment was created from key_purchase; it switches the add action to
     * onPurchaseConfirmed.
     */
    var purchase: Purchase? = null
        private set
    var listener: OnDetailActionListener? = null
        private set
    var quantity = 0
    /**
     * Stays 123 unless key_quantity is present alongside key_product, in which case onCreate sets
     * it to 753.
     */
    var requestCode = 123
        private set


    /**
     * Only valid once the view exists and contains R.id.coordinator; otherwise the assertion
     * throws.
     */
    override fun getRootLayout(): CoordinatorLayout {
        return this.view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!;
    }

    override fun showLoading(messageRes: Int, show: Boolean) {
        // Shows or hides the loading state according to show.
        super.showLoading(messageRes, show)
    }

    override fun shouldCheckAppStatus(): Boolean {
        return false
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that doesn't implement the listener fails at once rather than at the
        // first callback.
        if (context is OnDetailActionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // key_product takes precedence: if both keys are present, key_purchase is ignored and
        // purchase stays null.
        if (arguments != null && arguments!!.containsKey("key_product")) {
            product = GsonWrapper.getOrCreateGson().fromJson(
                requireArguments().getString("key_product"),
                Product::class.java
            )
            if (requireArguments().containsKey("key_quantity")) {
                quantity = requireArguments().getInt("key_quantity")
                requestCode = 753
            }
        } else if (arguments != null && arguments!!.containsKey("key_purchase")) {
            purchase = fromJson(
                requireArguments().getString("key_purchase")!!, Purchase::class.java
            )
            // Throws if the decoded purchase carries no product.
            product = purchase!!.product!!
        } else {
            throw RuntimeException("Non è stato passato l'oggetto di tipo Product!!")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first drops any items added before this point, leaving only the add button.
        menu.clear()
        menu.add(
            Menu.FIRST,
            R.id.menu_add_product,
            Menu.FIRST,
            R.string.text_add_product
        ).let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setIcon(R.drawable.ic_baseline_add_white_24dp)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket_detail, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // After this, callbacks made through the safe calls are skipped.
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_product) {
            // Example: a fragment built by newPurchaseFragment confirms its purchase, while one
            // built by newProductFragment reports the product as selected. In both cases the event
            // is still passed on to super.
            if (purchase != null) {
                listener?.onPurchaseConfirmed(purchase!!)
            } else {
                listener?.onProductSelected(product)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_product_purchase)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = getAttachedContext()!!

        val productDescription =
            TicketDetailItemView(context)
        // With no agency, the VAT number falls back to an empty string rather than hiding the row.
        productDescription.setTitle(
            getString(
                R.string.vat_number_x,
                product.getAgency()?.vatNumber ?: ""
            )
        )

        val container = this.view?.findViewById<LinearLayoutWithSeparator>(R.id.detailContainer);
        // The row is only added if the inflated layout has detailContainer.
        if (container != null) {
            container!!.addView(productDescription)
        }

        this.view?.findViewById<FrameLayout>(R.id.productHeader)
            ?.findViewById<AppCompatTextView>(R.id.productName)
            ?.setText(product.getName())
        this.view?.findViewById<FrameLayout>(R.id.productHeader)
            ?.findViewById<AppCompatTextView>(R.id.productName)
            ?.setSelected(true)

        val im = product.getAgency()?.logoUrl

        // The vendor logo is only loaded when the agency has a logo URL; otherwise the image view
        // is left untouched.
        if (im != null) {
            Picasso.with(context).load(im)
                .into(
                    this.view?.findViewById<FrameLayout>(R.id.productHeader)
                        ?.findViewById<AppCompatImageView>(R.id.vendorLogo)
                )
        }
    }

    override fun cancelPendingWork() {
    }

    companion object {
        /**
         * Serialises product to JSON under key_product and wraps it in a TicketPurchaseFragment.
         */
        fun newProductFragment(product: Product): Fragment {
            val b = Bundle()
            b.putString(
                "key_product",
                GsonWrapper.getOrCreateGson().toJson(product)
            )
            val df = TicketPurchaseFragment()
            return df.withArguments(b)
        }

        /**
         * Like newProductFragment, but also stores key_quantity, which makes onCreate set quantity
         * and set requestCode to 753.
         */
        fun newProductFragmentWithQuantity(product: Product, quantity: Int): Fragment {
            val b = Bundle()
            b.putString(
                "key_product",
                GsonWrapper.getOrCreateGson().toJson(product)
            )
            b.putInt("key_quantity", quantity)
            val df = TicketPurchaseFragment()
            return df.withArguments(b)
        }

        /**
         * Uses key_purchase, so the resulting TicketDetailFragment starts with purchase set and
         * confirms it from the add button.
         */
        fun newPurchaseFragment(purchase: Purchase): Fragment {
            val b = Bundle()
            b.putString(
                "key_purchase",
                GsonWrapper.getOrCreateGson().toJson(purchase)
            )
            val df = TicketDetailFragment()
            return df.withArguments(b)
        }
    }

    /**
     * Callbacks the host activity must implement; within this class only onProductSelected and
     * onPurchaseConfirmed are called.
     */
    interface OnDetailActionListener {
        fun onProductSelected(product: Product)
        fun onPurchaseSelected(purchase: Purchase)
        fun onPurchaseConfirmed(purchase: Purchase)
        fun onCancel()
        fun onPurchaseCreated(response: CreatePurchaseResponse)
        fun onPaymentInitialized(resp: InitPaymentResponse, paymentMethod: String)
        fun onError(error: String)
        fun onMessage(msg: String)
        fun onRefresh()
        fun onBackToHome()
        fun onLoginRequired()
        fun onProductAdded(product: Product, quantity: Int)
    }
}
