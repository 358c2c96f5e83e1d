/*
 * Shows past search items in a RecyclerView below a single header row. Position 0 is the header
 * and position p > 0 shows items[p - 1], so getItemCount, getItemViewType and onBindViewHolder all
 * share this offset of one. A null or empty list shows no rows at all, not even the header.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

class SearchResultsAdapter(internal val items: List<SearchHistoryItem>?, internal val context: Context, internal val listener: OnItemClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onSearchItemSelected(item: SearchHistoryItem)
    }

    override fun getItemCount(): Int {
        if (items != null) {
            // Example: 3 items give 4 rows, and row 2 binds items[1].
            return if (items.isEmpty()) 0 else items.size + 1
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows bind nothing. The cast below relies on getItemViewType returning DETAILS for
        // every position above 0.
        if (position > 0) {
            val item = items!![position - 1]
            val viewHolder = holder as SearchResultViewHolder
            viewHolder.tvFromValue.setText(item.getDeparture().displayText)
            viewHolder.tvToValue.setText(item.getDestination().displayText)
            // A click reports the item bound here; with a null listener nothing happens.
            holder.itemView.setOnClickListener { view ->
                if (listener != null) listener.onSearchItemSelected(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        val view: View
        // Any view type other than HEADER gets the search item layout.
        if (viewType == HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.m3_list_item_search_result_header, parent, false)
            holder = HeaderViewHolder(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_ticket_search_item, parent, false)
            holder = SearchResultViewHolder(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) HEADER else DETAILS
    }

    internal class SearchResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFromValue: AppCompatTextView
        val tvToValue: AppCompatTextView

        init {
            tvFromValue = view.findViewById(R.id.tvFromValue)
            tvToValue = view.findViewById(R.id.tvToValue)
        }
    }

    internal class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {

        /**
         * Only the fact that these values differ matters: getItemViewType returns them and
         * onCreateViewHolder compares against HEADER.
         */
        private val HEADER = 0x2ea
        private val DETAILS = 0x7b
    }
}
