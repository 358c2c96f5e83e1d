/*
 * Shows ticket search results in a RecyclerView with one leading row: position 0 always uses the
 * empty layout, and each later position maps to products[position - 1]. getItemCount adds one for
 * that row, or returns 0 when the list is null or empty, so the leading row disappears too.
 * Binding fills in the title, route, price or coupon label and the agency logo, which Picasso
 * tries from its cache before the network. Row taps go to the optional ProductClickListener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import it.fenvivo.generic.R

class ProductsSearchResultAdapter(ctx: Context, products: ArrayList<Ticket>?, listener: ProductClickListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context = ctx
    /**
     * Read once at construction, so a later change of vendor mode needs a new adapter.
     */
    private val showPrices: Boolean = AppStorage.getInstance().isSingleVendor
    private val products: ArrayList<Ticket>? = products
    private val clickListener: ProductClickListener? = listener

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the leading row built from the empty layout and has nothing to bind.
        if (position > 0) {
            // Offset by one for the leading row: position 3 shows products[2].
            val ticket: Ticket = this.products!![position - 1]
            val productHolder: ProductViewHolder = holder as ProductViewHolder
            productHolder.titleView.text = ticket.getName()
            // Outside single-vendor mode the spoken description adds the agency name after the
            // ticket name.
            if (!this.showPrices) {
                var host = ticket.getName() + " "
                var host2 = host + ticket.getAgency()?.name
                productHolder.titleView.contentDescription = host2
            }

            productHolder.tripValueView.text = ticket.getRoute()?.longName
            productHolder.singlePriceView.text = this.context.getString(R.string.price_format, *arrayOf(ticket.getPrice()))
            // A TextView marquee scrolls only while the view is selected.
            productHolder.titleView.isSelected = true
            productHolder.tripValueView.isSelected = true
            // Coupon tickets hide the price and show ransomableView instead; INVISIBLE rather than
            // GONE keeps the space of both views in the layout.
            if (ticket.getCoupon() == true) {
                productHolder.singlePriceView.visibility = View.INVISIBLE
                productHolder.ransomableView.visibility = View.VISIBLE
            } else {
                productHolder.singlePriceView.visibility = View.VISIBLE
                productHolder.ransomableView.visibility = View.INVISIBLE
            }
            val logoUrl = ticket.getAgency()?.logoUrl
            if (logoUrl != null) {
                val cacheKey: String? = CacheKeys.forUrl(logoUrl)
                // try the cached logo first, download it only if that fails
                Picasso.with(this.context).load(logoUrl).stableKey(cacheKey).networkPolicy(
                    NetworkPolicy.OFFLINE).into(productHolder.vendorLogoView,
                object : Callback {
                    // The offline load missed, so the same key is requested again with the default
                    // network policy.
                    override fun onError() {
                        Logger.log(TAG, "Picasso failure")
                        Picasso.with(context).load(logoUrl).stableKey(cacheKey).into(productHolder.vendorLogoView)
                    }

                    override fun onSuccess() {
                        Logger.log(TAG, "Picasso success")
                    }
                })
            } else {
                // Cancels any logo load still pending on a recycled holder, so it can't fill this
                // row with another agency's logo.
                Picasso.with(this.context).cancelRequest(productHolder.vendorLogoView)
                productHolder.vendorLogoView.setImageDrawable(null)
            }
            // Set on every bind so the click captures this row's ticket, not the one a recycled
            // holder showed before.
            holder.itemView.setOnClickListener { onProductClicked(ticket) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val holder: RecyclerView.ViewHolder
        // getItemViewType returns 123 for position 0 only, so every other row gets a product
        // holder.
        if (viewType == 123) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_product_search_empty, parent, false)
            holder = EmptyViewHolder(view)
        } else {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_product_search_result, parent, false)
            holder = ProductViewHolder(view)
        }
        return holder
    }

    private fun onProductClicked(ticket: Ticket) {
        if (this.clickListener != null) {
            this.clickListener.onProductSelected(ticket)
        }

    }

    override fun getItemCount(): Int {
        return if (this.products != null && !this.products.isEmpty()) this.products.size + 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 123 else 789
    }

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: AppCompatTextView = view.findViewById(R.id.tv_title)
        val tripValueView: AppCompatTextView = view.findViewById(R.id.tv_trip_value)
        val singlePriceView: AppCompatTextView = view.findViewById(R.id.tv_single_price)
        val vendorLogoView: AppCompatImageView = view.findViewById(R.id.iv_vendor_logo)
        val ransomableView: AppCompatTextView = view.findViewById(R.id.tv_ransomable)
    }

    interface ProductClickListener {
        fun onProductSelected(ticket: Ticket)
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val TAG: String = "ProductsSearchResultAdapter"
    }

}
