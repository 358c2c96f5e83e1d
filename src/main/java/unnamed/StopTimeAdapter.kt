/*
 * Binds a list of stop times to timeline rows. Each row shows a stop name, an optional time, a dot
 * and connector lines, and a tap passes the row's stop to the listener. The rows at startPosition
 * and endPosition are highlighted, and the start row shows the selected stop time, preferring
 * realtime data with a bold coloured time and a realtime label. Each bind first clears part of a
 * recycled row's state and then applies the styling for its position.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop

class StopTimeAdapter(
    private val context: Context,
    private val stopTimes: ArrayList<StopTime2>?,
    private val startPosition: Int?,
    private val endPosition: Int?,
    private val selectedStopTime: StopTime2?,
    private val listener: OnStopClickListener?
) : RecyclerView.Adapter<StopTimeAdapter.StopViewHolder>() {

    override fun getItemCount(): Int {
        // A null list yields zero rows, so onBindViewHolder is never called and its !! on
        // stopTimes cannot fail.
        return if (stopTimes == null) 0 else stopTimes.size
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        val cc = stopTimes!![position]
        val stop = cc.stop

        // Stop name
        val stopName = stop?.name ?: ""
        // A row with no stop shows an empty name.
        holder.stopNameView.text = stopName

        // Assicuriamoci che il timeView sia in uno stato neutro per il riciclo della vista
        holder.timeView.text = ""

        // Time
        if (endPosition != null) {
            // Times appear only when endPosition is set. A missing arrival is passed on as an
            // empty string, and a value such as 12:34:56 is converted to 12:34.
            val arrivalTime = cc.arrivalTime ?: ""
            val formattedTime = DateUtils.convertDateFormat(arrivalTime, "HH:mm:ss", "HH:mm")
            holder.timeView.text = formattedTime
        }

        // Default styles
        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        // Start/End icons and spacers
        if ((startPosition != null && startPosition == position) || (endPosition != null && endPosition == position)) {

            // Both highlighted rows get bold names and the selected dot, but only the start row,
            // and only when a selected stop time exists, gets the time override.
            if (startPosition != null && startPosition == position && selectedStopTime != null) {
                val stopTime =
                    if (selectedStopTime.hasRealtimeArrival()) selectedStopTime.realtimeArrival else selectedStopTime.arrivalTime
                var time = stopTime ?: ""

                // Prende solo HH:mm se la lunghezza è 8
                if (time.length == 8) {
                    // Only exactly eight characters are trimmed: 08:15:00 becomes 08:15. Other
                    // lengths are shown unchanged.
                    time = time.substring(0, 5)
                }

                if (selectedStopTime.hasRealtimeArrival()) {
                    // The approximate icon marks realtime data that is not precise. Precise
                    // realtime data shows no icon.
                    if (!selectedStopTime.isPrecise()) {
                        val drawable = DrawableLoader.getDrawable(context, R.drawable.ic_realtime_approx)
                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                    }

                    holder.realTimeLabel.setVisibility(View.VISIBLE)
                    // The label text changes only for non-empty advice; otherwise it keeps the
                    // text it already had.
                    if (selectedStopTime.advice != null && selectedStopTime.advice!!.isNotEmpty()) {
                        holder.realTimeLabel.setText(selectedStopTime.advice)
                    }
                    holder.timeView.setTextColor(
                        PermissionChecker.getColor(
                            context,
                            R.color.realtime_time
                        )
                    )
                    holder.timeView.setTypeface(Typeface.DEFAULT_BOLD)
                }
                // Replaces the time set from the row's own arrival, so the start row shows the
                // selected stop time.
                holder.timeView.text = time
            }

            holder.stopNameView.setTypeface(Typeface.DEFAULT_BOLD)
            holder.itemView.setBackgroundResource(R.color.stop_row_selected)
            holder.dotView.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.ic_timeline_dot_selected))
        } else {
            holder.stopNameView.setTypeface(Typeface.DEFAULT)
            holder.itemView.setBackgroundResource(R.color.transparent)
            holder.dotView.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.ic_timeline_dot))
            holder.timeView.setCompoundDrawables(null, null, null, null) // Resetta i drawable
            holder.realTimeLabel.setVisibility(View.GONE)
            // A fixed ARGB value, black at partial opacity, replaces the realtime colour a
            // recycled row may have had.
            holder.timeView.setTextColor(Color.parseColor("#de000000")) // Default text color
        }

        // Line connector handling
        if (position == 0) {
            holder.bottomLine.setBackgroundColor(
                PermissionChecker.getColor(
                    context,
                    R.color.timeline_line
                )
            )
            holder.topLine.setBackgroundColor(Color.TRANSPARENT)
        } else if (position == itemCount - 1) {
            holder.bottomLine.setBackgroundColor(Color.TRANSPARENT)
            holder.topLine.setBackgroundColor(
                PermissionChecker.getColor(
                    context,
                    R.color.timeline_line
                )
            )
        } else {
            holder.bottomLine.setBackgroundColor(
                PermissionChecker.getColor(
                    context,
                    R.color.timeline_line
                )
            )
            holder.topLine.setBackgroundColor(
                PermissionChecker.getColor(
                    context,
                    R.color.timeline_line
                )
            )
        }

        // The click handler is replaced on every bind, so it always reports the stop of the
        // current position.
        holder.itemView.setOnClickListener { v: View? ->
            if (listener != null && stop != null) {
                // Rows without a stop ignore the click.
                listener.onStopClick(stop)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_trip_stop_item, parent, false)
        return StopViewHolder(view)
    }

    interface OnStopClickListener {
        fun onStopClick(stop: Stop)
    }

    /**
     * Looks up each row's views once, so binding does not repeat findViewById.
     */
    class StopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dotView: AppCompatImageView
        val stopNameView: AppCompatTextView
        val timeView: AppCompatTextView
        val bottomLine: View
        val topLine: View
        val realTimeLabel: AppCompatTextView

        init {
            dotView = itemView.findViewById(R.id.iv_dot)
            stopNameView = itemView.findViewById(R.id.tv_stop)
            timeView = itemView.findViewById(R.id.tv_time)
            bottomLine = itemView.findViewById(R.id.view_line_bottom)
            topLine = itemView.findViewById(R.id.view_line_top)
            realTimeLabel = itemView.findViewById(R.id.tv_real_time_label)
        }
    }
}
