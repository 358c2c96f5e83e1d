/*
 * Lists purchased tickets in a RecyclerView, with the loading footer handled by
 * LoadingFooterAdapter. A ticket with both trip start and end gets the trip layout. Binding fills
 * the texts, loads the vendor logo through Picasso (cache first, then network), styles the row by
 * usability and expiry, and forwards clicks to the optional listener. A SparseBooleanArray of
 * selected positions is changed through setSelected, toggleSelection and clearSelection; each
 * change redraws the whole list, and the array feeds getSelectedPurchases. Usable rows set the
 * holder's selected flag, which onViewAttachedToWindow uses to start a sliding animation.
 */
package unnamed

import it.fenvivo.generic.R
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

open class PurchasesAdapter(ctx: Context, purchases: ArrayList<Ticket2>, f: OnPurchaseClickListener?) :
    LoadingFooterAdapter(ctx) {

    protected val purchases: ArrayList<Ticket2>
    private val listener: OnPurchaseClickListener?
    protected val hideDetails: Boolean = AppStorage.getInstance().isSingleVendor
    /**
     * Holds only true entries, because setSelected deletes on false. So size() is the number of
     * selected positions.
     */
    private val selectedPositions: SparseBooleanArray = SparseBooleanArray()

    private class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: AppCompatTextView
        val subtitle: AppCompatTextView?
        val detail: AppCompatTextView?
        val activeBackground: AppCompatImageView
        val firstTitle: AppCompatTextView
        val firstValue: AppCompatTextView
        val secondTitle: AppCompatTextView
        val secondValue: AppCompatTextView
        val vendorLogo: AppCompatImageView
        val mainLayout: View
        // Set during binding (true only for usable tickets) and read when the view is attached to
        // decide whether to animate.
        var selected: Boolean = false

        init {
            title = itemView.findViewById(R.id.tv_purchase_title)
            subtitle = itemView.findViewById(R.id.tv_purchase_subtitle)
            detail = itemView.findViewById(R.id.tv_purchase_detail);
            activeBackground = itemView.findViewById(R.id.iv_backgroud_active)
            firstTitle = itemView.findViewById(R.id.tv_first_title)
            firstValue = itemView.findViewById(R.id.tv_first_value)
            secondTitle = itemView.findViewById(R.id.tv_second_title)
            secondValue = itemView.findViewById(R.id.tv_second_value)
            vendorLogo = itemView.findViewById(R.id.iv_vendor_logo)
            mainLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_main)
        }
    }

    init {
        this.purchases = purchases
        this.listener = f
    }

    override fun getItemViewType(position: Int): Int {
        val itemViewType = super.getItemViewType(position)
        // The footer keeps the parent's type. For other rows, 123 means both trip ends are set and
        // 456 means anything else; createContentViewHolder turns 123 into the trip layout.
        if (itemViewType == loadingViewType) return itemViewType
        val purchase = purchases[position]
        if (purchase.tripStart != null && purchase.tripEnd != null) return 123
        return 456
    }

    override fun getContentCount(): Int {
        return purchases.size
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val purchase = purchases[position]
        with(holder as PurchaseViewHolder) {
            title.isSelected = true
            title.text = purchase.product?.getName()
            val commercialAgreementFlag = purchase.commercialAgreement ?: null
            // A null flag counts as false. The else branch clears the icon, so a recycled row does
            // not keep the partner icon from an earlier ticket.
            if (commercialAgreementFlag == true) {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_commercial_partner, 0, 0, 0)
                title.compoundDrawablePadding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    DisplayMetrics()
                ).toInt()
            } else title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            if (!hideDetails) {
                title.contentDescription = StringBuilder()
                    .append(purchase.product?.getName()).append(' ')
                    .append(purchase.product?.getAgency()?.name).toString()
            }
            val fd = purchase.tripStart?.place?.name
            val ld = purchase.tripEnd?.place?.name
            // Subtitle and detail are set only when both place names exist; otherwise they keep
            // whatever the layout or an earlier binding left.
            if (fd != null && ld != null) {
                subtitle?.setText(R.string.text_bike_purchases_subtitle)
                detail?.text = context.getString(
                    R.string.text_bike_purchases_detail,
                    purchase.tripStart?.place?.name,
                    purchase.tripEnd?.place?.name
                )
            }

            // Cleared first because the branches below fill only some of these fields, and a
            // recycled row would otherwise show old values.
            firstTitle.text = ""
            firstValue.text = ""
            secondTitle.text = ""
            secondValue.text = ""
            val vendor = purchase.product?.getAgency()
            val logoUrl: String? = vendor?.logoUrl
            // When there is no logo URL the view is cleared, so a recycled row shows no other vendor's logo.
            if (logoUrl != null && logoUrl.isNotEmpty()) {
                val cachedUrl = purchase.product?.getAgency()?.logoUrl
                val cacheKey = CacheKeys.forUrl(cachedUrl)
                // The first load uses only Picasso's cache (OFFLINE) under a stable key from
                // CacheKeys. On a miss, onError reloads with the default network policy and the
                // same key, so a later bind can find it cached.
                Picasso.with(context)
                    .load(cachedUrl)
                    .noFade()
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .stableKey(cacheKey)
                    .into(vendorLogo, object : Callback {
                        override fun onSuccess() {
                            Logger.log("PurchasesAdapter", "Picasso success")
                        }

                        override fun onError() {
                            Logger.log("PurchasesAdapter", "Picasso failure")
                            Picasso.with(context)
                                .load(cachedUrl)
                                .stableKey(cacheKey)
                                .into((holder as PurchaseViewHolder).vendorLogo)
                        }
                    }
                    )
            } else {
                Picasso.with(context).cancelRequest(vendorLogo)
                vendorLogo.setImageDrawable(null)
            }
            // For an unusable ticket, the row shows its purchase date as "dd/MM/yy HH:mm", and
            // createdDate must be non-null or the !! throws. The code is shown only when the
            // ticket is not expired and the code is non-empty.
            if (!purchase.isUsable()) {
                selected = false
                activeBackground.visibility = View.GONE
                title.typeface = Typeface.DEFAULT
                val formatted = DateUtils.formatDate(purchase.createdDate!!, "dd/MM/yy HH:mm")
                firstTitle.setText(R.string.label_purchased_on)
                firstValue.setText(formatted)
                if (purchase.expired != true && purchase.details != null
                    && !purchase.details?.code.isNullOrEmpty()
                ) {
                    secondTitle.setText(R.string.text_bike_code_2)
                    secondValue.text = purchase.details?.code
                }
            } else {
                val validations = purchase.validations
                // For a usable ticket, "valid from" takes the date of the first validation. When
                // info is set, its title and value must both be non-null or the !! throws. A
                // non-empty vendorName replaces the product name in the title.
                if (validations != null && !validations.isEmpty()) {
                    firstTitle.setText(R.string.text_purchases_valid_from)
                    val firstValidation = purchase.validations?.first()
                    val formatted = DateUtils.formatDate(firstValidation?.date, "dd/MM/yy HH:mm")
                    firstValue.setText(formatted ?: "")
                }
                if (purchase.info != null) {
                    secondTitle.setText(purchase.info!!.title!!)
                    secondValue.setText(purchase.info!!.value!!)
                }
                if (purchase.details != null) {
                    val vendorName = purchase.details?.vendorName
                    if (!vendorName.isNullOrEmpty()) {
                        title.setText(purchase.details?.vendorName)
                    }
                }

                // These settings and the selected flag drive the sliding animation started in
                // onViewAttachedToWindow.
                activeBackground.visibility = View.VISIBLE
                title.typeface = Typeface.DEFAULT_BOLD
                selected = true
            }
            // Background and alpha are reset on every bind. Only expired rows dim to 0.7, and only
            // expired rows turn light gray when their position is selected, so selection is shown
            // on expired rows alone.
            mainLayout.setBackgroundColor(Color.TRANSPARENT)
            holder.itemView.alpha = 1.0f
            if (purchase.expired == true) {
                if (purchase.details != null) {
                    val vendorName = purchase.details?.vendorName
                    if (!vendorName.isNullOrEmpty()) {
                        title.text = purchase.details?.vendorName
                    }
                }
                holder.itemView.alpha = 0.7f
                if (selectedPositions.get(position)) mainLayout.setBackgroundColor(Color.LTGRAY)
            }

            // The handlers capture the position at bind time and pass it to the listener as it
            // stands.
            holder.itemView.setOnClickListener { view -> onItemClick(this@PurchasesAdapter, purchase, position, view) }
            holder.itemView.setOnLongClickListener { view -> onItemLongClick(purchase, this@PurchasesAdapter, position, view) }
        }
    }

    public override fun createContentViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
        val viewHolder: PurchaseViewHolder
        // The second argument is the view type from getItemViewType, not a list position.
        if (position == 123) {
            viewHolder = LayoutInflater.from(context)
                .inflate(R.layout.layout_purchase_with_trip_list_item, parent, false)
                .let { PurchaseViewHolder(it) }
        } else {
            viewHolder = LayoutInflater.from(context)
                .inflate(R.layout.layout_purchase_list_item, parent, false)
                .let { PurchaseViewHolder(it) }
        }

        return viewHolder;
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is PurchaseViewHolder) {
            if (holder.selected) {
                // The cast throws unless the context is an Activity. The background slides from
                // one window width left to one width right, 2000 ms per pass, repeating forever.
                val width = (context as Activity).window.decorView.width.toFloat()
                val animation = TranslateAnimation((0 - width), width, 0f, 0f).apply {
                    duration = 2000L
                    repeatCount = Animation.INFINITE
                }
                holder.activeBackground.animation = animation
            }
        }
    }

    fun getSelectedCount(): Int {
        return selectedPositions.size()
    }

    fun getSelectedPurchases(): ArrayList<Ticket2> {
        // Walks positions in list order, so the result follows the list and not the order of
        // selection. Stored positions at or beyond the list size are ignored.
        val selected: ArrayList<Ticket2> = ArrayList(selectedPositions.size())
        val size: Int = purchases.size
        if (size > 0) {
            for (pos in 0 until size) {
                if (selectedPositions.get(pos)) selected.add(purchases[pos])
            }
        }
        return selected;
    }

    fun hasSelection(): Boolean {
        return selectedPositions.size() > 0
    }

    fun clearSelection() {
        selectedPositions.clear()
        // Rebinds every row so gray selection backgrounds go away.
        notifyDataSetChanged()
    }

    fun setSelected(position: Int, setSelected: Boolean): Unit {
        // Only true is stored; false removes the entry, which keeps size() equal to the selected
        // count.
        if (setSelected) selectedPositions.put(position, setSelected)
        else selectedPositions.delete(position)
        notifyDataSetChanged()
    }

    fun toggleSelection(position: Int): Unit {
        // get returns false for an absent position, so the first toggle selects it.
        setSelected(position, !selectedPositions.get(position))
    }

    interface OnPurchaseClickListener {
        fun onPurchaseClick(purchase: Ticket2, position: Int)
        fun onPurchaseLongClick(purchase: Ticket2, position: Int)
    }

    companion object {
        private fun onItemClick(adapter: PurchasesAdapter, purchase: Ticket2, position: Int, view: View): Unit {
            adapter.listener?.onPurchaseClick(purchase, position)
            return;
        }

        private fun onItemLongClick(purchase: Ticket2, adapter: PurchasesAdapter, position: Int, view: View): Boolean {
            // Long clicks reach the listener only for expired tickets, and expired must be
            // non-null or the !! throws. Returning true consumes the event in every case.
            if (purchase.expired!!) adapter.listener?.onPurchaseLongClick(purchase, position)
            return true;
        }
    }
}
