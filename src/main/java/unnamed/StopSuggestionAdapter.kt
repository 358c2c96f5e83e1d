/*
 * Lists stop suggestions in a RecyclerView in one of three forms: recent stops under a header,
 * search results, or a single empty-result row. getItemCount picks the form from which lists are
 * present and stores it in listMode. getItemViewType and onBindViewHolder read that stored mode,
 * so they rely on getItemCount having run first. setStops replaces the search results and
 * refreshes every row.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

class StopSuggestionAdapter(private val context: Context, private val recentStops: ArrayList<StopTime>?, private var stops: ArrayList<StopTime>?, private val listener: OnStopSelectedListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_RECENT = 555
        private const val VIEW_TYPE_EMPTY_STOP = 123
        private const val VIEW_TYPE_STOP = 723
        private const val STOP_MODE_RECENT = 1
        private const val STOP_MODE_STOP_SUGGESTION = 2
        private const val STOP_MODE_EMPTY_STOP = 3
    }
    /**
     * Holds one of the STOP_MODE values, or 0 when nothing is shown; getItemCount assigns the
     * literals 1, 2 and 3, which equal those constants.
     */
    private var listMode = 0

    class EmptyViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    class HeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    class StopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val subtitleView: AppCompatTextView = view.findViewById(R.id.tv_stop_suggestion_subtitle)
        val titleView: AppCompatTextView = view.findViewById(R.id.tv_stop_suggestion_title)
    }

    fun interface OnStopSelectedListener {
        fun onStopSelected(stop: StopTime)
    }

    override fun getItemCount(): Int {
        // With no search results, recent stops show with one extra header row, so 3 recent stops
        // give 4 rows. A non-null but empty result list shows one empty row, and a non-empty list
        // gives one row per stop.
        return if (stops == null) {
            val size = recentStops?.size ?: 0
            if (size > 0) {
                listMode = 1
                size + 1
            } else {
                listMode = 0
                0
            }
        } else {
            val size = stops!!.size
            if (size == 0) {
                listMode = 3
                1
            } else {
                listMode = 2
                size
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (listMode) {
            STOP_MODE_EMPTY_STOP -> {
                VIEW_TYPE_EMPTY_STOP
            }
            STOP_MODE_RECENT -> {
                // the first row of the recent list is the header
                if (position == 0) {
                    VIEW_TYPE_RECENT
                } else {
                    VIEW_TYPE_STOP
                }
            }
            else -> {
                // Mode 0 also ends here, but its row count is 0, so no view type is ever
                // requested.
                VIEW_TYPE_STOP
            }
        }
    }

    fun setStops(stops: ArrayList<StopTime>?) {
        // Passing null goes back to the recent-stops list, and passing an empty list shows the
        // empty row.
        this@StopSuggestionAdapter.stops = stops
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_STOP) {
            // In recent mode row 0 is the header, so rows shift by one and row 2 binds
            // recentStops[1]. Header and empty rows bind nothing.
            val position = if (listMode == STOP_MODE_STOP_SUGGESTION) position else position - 1
            val stop: StopTime = if (listMode == STOP_MODE_STOP_SUGGESTION) {
                stops!![position]
            } else {
                recentStops!![position]
            }
            val stopHolder = holder as StopViewHolder
            stopHolder.titleView.text = stop.stopName
            stopHolder.subtitleView.text = stop.description
            holder.itemView.setOnClickListener { onStopClicked(this@StopSuggestionAdapter, stop) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        when (viewType) {
            VIEW_TYPE_RECENT -> {
                val view = inflater.inflate(R.layout.last_chat_item, parent, false)
                return HeaderViewHolder(view)
            }
            VIEW_TYPE_EMPTY_STOP -> {
                val view = inflater.inflate(R.layout.get_command_item, parent, false)
                return EmptyViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.layout_st_stop_suggestion, parent, false)
                return StopViewHolder(view)
            }
        }
    }

    private fun onStopClicked(adapter: StopSuggestionAdapter, stop: StopTime) {
        adapter.listener?.onStopSelected(stop)
    }

}
