/*
 * Binds a nullable list of Ticket objects into RecyclerView rows and passes row taps to a
 * ProductClickListener. onCreateViewHolder inflates each row, and ProductViewHolder looks up its
 * views and hides the currency labels. onBindViewHolder then fills in the name, the price or a
 * coupon badge, and the agency logo for each position. showUnitPrice is read from AppStorage once
 * when the adapter is built, so a later change to that setting does not reach an existing adapter.
 */
package unnamed

import it.fenvivo.generic.R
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

class ProductListAdapter(private val ctx: Context, private val products: ArrayList<Ticket>?, internal var listener: ProductClickListener?) : RecyclerView.Adapter<ProductListAdapter.ProductViewHolder>() {

    /**
     * Set only in init. When false, each bound title also gets a content description made of the
     * product name and the agency name.
     */
    private val showUnitPrice: Boolean

    interface ProductClickListener {
        fun onProductSelected(product: Ticket)
    }

    init {
        showUnitPrice = AppStorage.getInstance().isSingleVendor
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder, which dereferences products with !!,
        // is never asked for a position.
        return products?.size ?: 0
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = products!![position]

        //for the first, set visible fixed top margin
        if (position == 0) {
            // Rows are recycled, so both branches are needed: without the GONE branch, a holder
            // first used at position 0 would keep its top margin when reused further down.
            holder.topMargin.visibility = View.VISIBLE
        } else {
            holder.topMargin.visibility = View.GONE
        }

        val vendor = product.getAgency()

        //Set data
        holder.title.isSelected = true
        holder.title.text = product.getName()
        if (!showUnitPrice) {
            holder.title.contentDescription = product.getName() + " " + vendor?.name
        }
        holder.price.text = ctx.getString(R.string.currency_template, product.getPrice())

        // getCoupon returns a nullable Boolean, and null is handled like false. INVISIBLE, unlike
        // GONE, keeps the hidden view's space, so the row layout does not shift between the two
        // cases.
        if (product.getCoupon() == true) { //is ransomable, show badge and hide price
            holder.price.visibility = View.INVISIBLE
            holder.ransomable.visibility = View.VISIBLE
        } else {
            holder.price.visibility = View.VISIBLE
            holder.ransomable.visibility = View.INVISIBLE
        }

        //Load logo
        if (vendor?.logoUrl == null) {
            // Without a logo URL, any pending load for this recycled image view is cancelled and
            // the image is cleared, so the previous vendor's logo cannot appear on this row.
            Picasso.with(ctx).cancelRequest(holder.vendorLogo)
            holder.vendorLogo.setImageDrawable(null)
        }
        if (vendor != null) {
            val url = vendor.logoUrl
            if (url != null) {
                val cacheKey = CacheKeys.forUrl(url)
                // The first attempt reads only Picasso's local cache (NetworkPolicy.OFFLINE). If
                // it fails, onError repeats the load with the normal network policy under the same
                // stable key, so the downloaded image is cached under cacheKey.
                Picasso.with(ctx)
                        .load(url)
                        .stableKey(cacheKey)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .noFade()
                        .into(holder.vendorLogo, object : Callback {
                            override fun onError() {
                                Logger.log("ProductsAdapter", "Picasso failure")
                                Picasso.with(ctx).load(url).stableKey(cacheKey).into(holder.vendorLogo)
                            }

                            override fun onSuccess() {
                                Logger.log("ProductsAdapter", "Picasso success")
                            }
                        })
            }
        }

        // The lambda captures the product of this binding, and each rebind replaces it, so a
        // recycled row always reports its current product.
        holder.itemView.setOnClickListener { onProductClick(this, product, it) }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        return ProductViewHolder(LayoutInflater.from(ctx).inflate(R.layout.layout_product_list_item, parent, false))
    }

    /**
     * Looks up the row's views once per inflated row. The two currency labels are hidden here
     * rather than in onBindViewHolder because nothing in the adapter ever shows them again.
     */
    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val vendorLogo: AppCompatImageView
        val title: AppCompatTextView
        val price: AppCompatTextView
        val ransomable: View
        val topMargin: View = view.findViewById(R.id.view_top_margin)

        init {
            title = view.findViewById(R.id.tv_title)
            price = view.findViewById(R.id.tv_single_price)
            ransomable = view.findViewById<AppCompatTextView>(R.id.tv_ransomable)
            vendorLogo = view.findViewById(R.id.iv_vendor_logo)

            //hide the currency labels
            view.findViewById<AppCompatTextView>(R.id.currencyLabel).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.currencyLabelPrice).visibility = View.GONE
        }
    }

    companion object {

        /**
         * The listener is read when the click happens, not when the row is bound, so replacing
         * listener later affects rows that are already bound. A null listener makes the tap do
         * nothing.
         */
        private fun onProductClick(adapter: ProductListAdapter, ticket: Ticket, v: View) {
            adapter.listener?.onProductSelected(ticket)
        }
    }

}
