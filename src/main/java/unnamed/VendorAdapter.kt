/*
 * Shows a fixed list of vendors as RecyclerView rows. Each bind fills a recycled holder with the
 * vendor at that position and wires the row's tap to the optional listener; the list is only read,
 * so its size is the item count.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import it.fenvivo.generic.R

/** Rows of ticket vendors (name and logo); a tap hands the vendor to the VendorListener. */
class VendorAdapter(
    private val ctx: Context,
    private val vendors: List<Vendor>,
    private val listener: VendorListener?
) : RecyclerView.Adapter<VendorViewHolder>() {

    interface VendorListener {
        fun onVendorSelected(vendor: Vendor)
    }

    override fun getItemCount(): Int = vendors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.layout_vendor_list_item, parent, false)
        return VendorViewHolder(view)
    }

    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {
        val vendor = vendors[position]
        holder.nameView.text = vendor.name
        val url = vendor.logoUrl
        // A recycled holder may still show, or still be loading, an earlier vendor's logo. So
        // without a URL the pending Picasso request for that view is cancelled and the image is
        // cleared.
        if (!url.isNullOrEmpty()) {
            Picasso.with(ctx).load(url).stableKey(CacheKeys.forUrl(url)).into(holder.logoView)
        } else {
            Picasso.with(ctx).cancelRequest(holder.logoView)
            holder.logoView.setImageDrawable(null)
        }
        // The lambda captures the vendor of this bind, so a tap reports the row's current vendor;
        // with a null listener taps do nothing.
        holder.itemView.setOnClickListener { listener?.onVendorSelected(vendor) }
    }
}
