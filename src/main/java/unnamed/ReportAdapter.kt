/*
 * Lists trips in a RecyclerView as from/to rows beneath one header row at position 0, which uses
 * the empty-list layout and takes no clicks. Item count, view type and binding all depend on that
 * one-row offset: the row at position p shows reports[p - 1]. Tapping a trip row passes its Trip
 * to the optional listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import java.util.ArrayList

class ReportAdapter(private val context: Context,
                    private val reports: ArrayList<Trip>,
                    private val listener: ReportClickListener?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 11
        private const val TYPE_REPORT = 104
    }

    interface ReportClickListener {
        fun onReportClick(trip: Trip)
    }

    inner class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val fromValue: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.tv_from_value)
        val toValue: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.tv_to_value)
    }

    override fun getItemCount(): Int {
        // An empty list yields zero rows, so the header never appears alone; three trips give four
        // rows.
        return if (reports.isNotEmpty()) reports.size + 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_REPORT -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.layout_recent_crowd_report_list_item, parent, false)
                ReportViewHolder(itemView)
            }
            else -> {
                // Reached for TYPE_HEADER, the only other type that getItemViewType returns.
                val itemView = LayoutInflater.from(context).inflate(R.layout.view_empty_list, parent, false)
                EmptyViewHolder(itemView)
            }
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_REPORT -> {
                // Subtract one for the header, so position 1 binds reports[0]. A null or empty
                // departure name falls back to the unknown-location string.
                val item = reports[position - 1]

                (holder as ReportViewHolder).fromValue.text =
                        if (item.getDeparture().primaryText.isNullOrEmpty()) context.getString(R.string.unknown_location)
                        else item.getDeparture().primaryText

                // Applies the same fallback to the destination name.
                holder.toValue.text =
                        if (item.getDestination().primaryText.isNullOrEmpty()) context.getString(R.string.unknown_location)
                        else item.getDestination().primaryText

                // The listener is optional; when it is null, tapping the row does nothing.
                holder.itemView.setOnClickListener {
                    listener?.onReportClick(item)
                }
            }
            else -> {
                // Leaves the header row without a click handler.
                holder.itemView.setOnClickListener(null)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header, and every later position is a trip row, matching the
        // offset used in onBindViewHolder.
        return when (position) {
            0 -> TYPE_HEADER
            else -> TYPE_REPORT
        }
    }
}
