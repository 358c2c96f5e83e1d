/*
 * Shows a sorted list of suggested trips as a RecyclerView, grouping them under one date header
 * per day and ending with a footer spacer. The init block sorts the trips and builds two position
 * maps (headers and trips) that getItemViewType, onCreateViewHolder and onBindViewHolder all read,
 * so positions are fixed at construction. Binding a trip fills its duration, times, one indication
 * view per leg, optional crowding text with a tooltip button, and a spoken summary set as the
 * row's content description. Row clicks go to the OnTripClickListener, and one shared tooltip
 * field is closed before a new one is shown.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.views.BusIndicationView
import it.fenvivo.generic.views.IndicationView
import it.fenvivo.generic.views.WalkIndicationView
import java.util.Locale

class TripPathAdapter(
    ctx: Context,
    trips: ArrayList<CrowdingTrip>,
    listener: TripPathAdapter.OnTripClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context
    var tooltip: Tooltip? = null
    private val trips: ArrayList<CrowdingTrip>
    private val listener: OnTripClickListener?
    private val dayTitles = LinkedHashMap<Int, String>()
    /**
     * Adapter position to the trip shown there.
     */
    private val tripsByPosition = LinkedHashMap<Int, CrowdingTrip>()
    /**
     * Headers plus trips, without the footer.
     */
    private var itemCount = 0

    init {
        this.context = ctx
        this.trips = trips
        this.listener = listener

        // Sorting must happen before positions are assigned, since a header is only added when its
        // title has not been seen yet.
        if (this.trips.size > 1)
            this.trips.sortWith(TripDateComparator())

        var pos = 0
        for (t in this.trips) {
            // Title built from indices 5, 2 (plus one) and 1 of the trip's date array, zero-padded
            // to 2, 2 and 4 digits.
            val title = String.format("%02d-%02d-%04d", t.date!![5], t.date!![2] + 1, t.date!![1])
            // Trip on an already-titled day takes one slot; a new day takes two, header then trip.
            // Example: days A, A, B give header 0, trips 1 and 2, header 3, trip 4, so itemCount
            // is 5.
            if (dayTitles.containsValue(title)) {
                tripsByPosition[pos] = t
                itemCount++
                pos++
            } else {
                dayTitles[pos] = title
                tripsByPosition[pos + 1] = t
                pos += 2
                itemCount += 2
            }
        }
    }

    /**
     * Orders by date with Kotlin's compareValues, which puts null dates first; any element that is
     * not a CrowdingTrip fails the cast.
     */
    private class TripDateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues((o1 as CrowdingTrip).date, (o2 as CrowdingTrip).date)
    }

    inner class SuggestedPathViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val durationNumberView: AppCompatTextView = itemView.findViewById(R.id.tv_duration_number)
        val durationUnitView: AppCompatTextView = itemView.findViewById(R.id.tv_duration_unit)
        val timeView: AppCompatTextView = itemView.findViewById(R.id.tv_location_time)
        val destinationTimeView: AppCompatTextView = itemView.findViewById(R.id.tv_departure_destination_time)
        val legLayout: LinearLayout = itemView.findViewById(R.id.layout_path)
        val legScroll: HorizontalScrollView = itemView.findViewById(R.id.layout_path_scroll)
        val crowdView: AppCompatTextView = itemView.findViewById(R.id.tv_crowd)
        val crowdInfoButton: AppCompatImageButton = itemView.findViewById(R.id.btn_about_crowd)
    }

    inner class DayTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayTitleView: AppCompatTextView = itemView.findViewById(R.id.tv_path_day)
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * No footer when there are no trips; otherwise the footer is the last position, e.g. 5 items
     * give 6 and the footer at position 5.
     */
    override fun getItemCount(): Int = if (itemCount == 0) itemCount else itemCount + 1 // Extra item for footer

    /**
     * Positions in neither map resolve to FOOTER, which in practice is only the final extra
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            dayTitles.containsKey(position) -> DAYTITLE
            tripsByPosition.containsKey(position) -> SUGGESTED_PATH
            else -> FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            SUGGESTED_PATH -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_suggested_path, parent, false)
                holder = SuggestedPathViewHolder(view)
            }
            FOOTER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_footer_space, parent, false)
                holder = EmptyViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_path_day_title, parent, false)
                holder = DayTitleViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // FOOTER rows have nothing to bind.
        when (holder.itemViewType) {
            DAYTITLE -> {
                val t = dayTitles[position]
                (holder as DayTitleViewHolder).dayTitleView.text = t
            }
            SUGGESTED_PATH -> {
                val trip = tripsByPosition[position]!!
                val itin = trip.itinerary!!

                val timeVal: String
                var unit: String = context.getString(R.string.min)
                // A null duration is treated as 0.
                val minutes = itin.duration ?: 0

                // From an hour up, the number is rounded to whole hours, rounding up only past
                // half an hour: 95 gives 2, 90 gives 1.
                if (minutes >= 60) {
                    val h = minutes / 60
                    val decimal = minutes % 60
                    timeVal = (if (decimal > 30) h + 1 else h).toString()
                } else {
                    timeVal = minutes.toString()
                    unit = context.getString(R.string.sec)
                }

                val v = holder as SuggestedPathViewHolder

                v.durationNumberView.text = timeVal

                // Smaller text only when the number has three or more digits.
                if (timeVal.length > 2) {
                    v.durationNumberView.setTextSize(16f)
                } else {
                    v.durationNumberView.setTextSize(24f)
                }

                v.durationUnitView.text = unit

                val t1 = TimeFormatter.formatTime(itin.startTime!!)
                val t2 = TimeFormatter.formatTime(itin.endTime!!)

                v.destinationTimeView.text = context.getString(R.string.important_time_string, t1, t2)

                // Collects the spoken summary: duration, each leg joined by the "then" text, then
                // the departure and arrival lines.
                val sb = StringBuilder()
                sb.append("\n", timeVal, " ", unit)

                // Holders are recycled, so previous leg views must be removed before adding new
                // ones.
                v.legLayout.removeAllViews()
                if (itin.legs != null) {
                    var firstTransitDone = false
                    val legs = itin.legs!!
                    for (k in legs.indices) {
                        val leg = legs[k]

                        if (k > 0) {
                            sb.append(context.getString(R.string.then))
                        }

                        val indication: IndicationView
                        if (leg.isWalk) {
                            // Only the first leg, walk or transit, sets the departure line; walks
                            // name the first step's street, transit legs the departure stop.
                            if (!firstTransitDone) {
                                v.timeView.text = context.getString(
                                    R.string.departure_time_string,
                                    TimeFormatter.formatTime(leg.startTime!!),
                                    leg.steps?.firstOrNull()?.streetName
                                )
                                firstTransitDone = true
                            }

                            val walkTime = leg.durationMinutes.toString()
                            indication = WalkIndicationView(context)
                            val tvWalkTime = indication.findViewById<AppCompatTextView>(R.id.tv_walk_time)
                            tvWalkTime.text = walkTime

                            sb.append(" ", context.getString(R.string.walk_for_minutes, leg.durationMinutes), " ")
                        } else {
                            if (!firstTransitDone) {
                                v.timeView.text = context.getString(
                                    R.string.departure_time_string,
                                    TimeFormatter.formatTime(leg.startTime!!),
                                    leg.from?.name
                                )
                                firstTransitDone = true
                            }
                            indication = BusIndicationView(context)
                            var lineText = leg.route
                            // Line label falls back to the long route name, then to an empty
                            // string, and any "Linea" word is stripped.
                            if (lineText.isNullOrEmpty()) {
                                lineText = leg.routeLongName ?: ""
                            }

                            if (lineText.contains("Linea")) {
                                lineText = lineText.replace("Linea", "").trim()
                            }

                            (indication as BusIndicationView).setBus(lineText)
                            (indication as BusIndicationView).setBusIcon(PlannerLeg.getTransportIcon(leg.routeType))

                            val name = leg.routeLongName ?: leg.route
                            val takeString = context.getString(R.string._take_x_, name)
                            sb.append(takeString.lowercase(Locale.getDefault()))

                            // Background of the line badge is tinted with the route colour using
                            // LIGHTEN blending.
                            val color = ColorResolver.parseColor(context, leg.routeColor)

                            val bg = indication.findViewById<ConstraintLayout>(R.id.layout_bus).background
                            bg.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.LIGHTEN))
                        }

                        // Passes whether this leg has a predecessor.
                        indication.setIndicating(k > 0)
                        v.legLayout.addView(indication)
                    }
                }

                // Taps on the leg strip are forwarded to the row, which reports the trip to the
                // listener.
                v.legLayout.setOnClickListener { performHolderClick(holder, it) }
                holder.itemView.setOnClickListener { dispatchTripClick(trip, it) }

                if (itin.crowding != null) {
                    val info = itin.crowding!!
                    v.crowdInfoButton.visibility = View.VISIBLE
                    v.crowdView.visibility = View.VISIBLE
                    v.crowdView.text = info.message

                    // Color.parseColor throws IllegalArgumentException for an unrecognised colour
                    // string.
                    if (info.color != null) {
                        val crowdColor = android.graphics.Color.parseColor(info.color)
                        v.crowdInfoButton.setColorFilter(crowdColor)
                        v.crowdView.setTextColor(crowdColor)
                    }

                    // Any touch on the row closes the open tooltip; returning false lets the touch
                    // continue to click handling.
                    holder.itemView.setOnTouchListener { view, event -> dismissTooltipOnTouch(view, event) }
                    v.crowdInfoButton.setOnClickListener {
                        onClickTooltip(holder, info, it)
                    }
                } else {
                    v.crowdInfoButton.visibility = View.GONE
                    v.crowdView.visibility = View.GONE
                }

                // Lowercased copies of the two time lines are appended, so they must be set before
                // this point.
                val departure = v.timeView.text.toString().lowercase(Locale.getDefault())
                sb.append("\n", departure)

                val departureTo = v.destinationTimeView.text.toString().lowercase(Locale.getDefault())
                sb.append("\n", departureTo)

                ViewUtils.setAccessibilityHeading(v.durationNumberView, 2)
                UiHelper.applyAccessibilityHeading(v.legScroll, 2)
                ViewUtils.setAccessibilityHeading(v.durationUnitView, 2)
                ViewUtils.setAccessibilityHeading(v.timeView, 2)
                // With TalkBack on, the leg strip stops taking focus and clicks, leaving the row
                // and its content description to be read.
                if (UiHelper.isTalkBackEnabled(context))
                {
                    v.legScroll.isFocusable = false
                    v.legScroll.isClickable = false
                    v.legLayout.isFocusable = false
                    v.legLayout.isClickable = false
                }
                holder.itemView.contentDescription = sb.toString()
            }
        }
    }

    private fun performHolderClick(holder: RecyclerView.ViewHolder, v: View) {
        // View argument is unused; the row's own click listener does the work.
        holder.itemView.performClick()
    }

    private fun dispatchTripClick(trip: CrowdingTrip, v: View) {
        listener?.onTripClick(trip)
    }

    /**
     * Always returns false, so it never consumes the event.
     */
    private fun dismissTooltipOnTouch(v: View, event: MotionEvent): Boolean {
        if (tooltip != null) {
            tooltip!!.close()
        }
        return false
    }

    /**
     * Only one tooltip exists at a time: the previous one is closed and replaced by a new one
     * anchored to this row's info button that shows the crowding modeMessage and hides on tap or
     * after 4000.
     */
    private fun onClickTooltip(holder: RecyclerView.ViewHolder, info: Crowding, v: View) {
        // Dismiss the old tooltip if it is showing
        tooltip?.close()

        // Creates a new tooltip and shows it
        tooltip = Tooltip.on((holder as SuggestedPathViewHolder).crowdInfoButton)
            .clickToHide(true)
            .autoHide(true, 4000)
            .align(Tooltip.Alignment.CENTER)
            .position(Tooltip.Side.BOTTOM)
            .text(info.modeMessage)
            .textColor(ContextCompat.getColor(context, R.color.white))
            .color(Color.parseColor("#4a4a4a"))
            .corner(10)
            .withShadow(true)
            .padding(10, 10, 10, 10)

        tooltip?.show()
    }

    interface OnTripClickListener {
        fun onTripClick(trip: CrowdingTrip)
    }

    companion object {
        /**
         * Arbitrary distinct view type ids returned by getItemViewType and switched on when
         * creating and binding holders.
         */
        private const val SUGGESTED_PATH = 12
        private const val DAYTITLE = 124
        private const val FOOTER = 222
    }
}
