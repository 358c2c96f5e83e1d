/*
 * Lists shops in a RecyclerView through LoadingFooterAdapter, which asks this class for the
 * content count, view holders and row binding. Each row shows the shop name and its formatted
 * distance when known, and a tap passes the shop to the optional listener.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

class ShopListAdapter(val shops: List<Shop>, ctx: Context, val listener: OnShopSelectedListener?) : LoadingFooterAdapter(ctx) {

    companion object {}

    override fun getContentCount(): Int {
        return shops.size
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val shop  = shops[position]
        val vh = holder as ShopViewHolder
        vh.titleView?.text = shop.name
        // An empty string is set when distance is null, so a recycled row does not keep an earlier
        // shop's distance.
        vh.subtitleView?.text = if (shop.distance != null) context.getString(R.string.lbl_distance_formatted, shop.distance) else ""
        // With a null listener, tapping a row does nothing.
        holder.itemView.setOnClickListener { listener?.onShopSelected(shop) }
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_near_shop_list_item, parent, false)
        return ShopViewHolder(view)
    }

    class ShopViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /**
         * These are nullable, so a layout without these ids leaves the text unset instead of
         * failing during binding.
         */
        val titleView: AppCompatTextView? = itemView.findViewById(R.id.title)
        val subtitleView: AppCompatTextView? = itemView.findViewById(R.id.subtitle)

    }

    interface OnShopSelectedListener {

        fun onShopSelected(shop: Shop)
    }

}
