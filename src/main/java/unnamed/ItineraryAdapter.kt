/*
 * Shows a planned trip as a vertical list of legs, one row per leg, with walking legs and transit
 * legs using different row layouts. The view type comes from each leg's walk flag, and
 * onCreateViewHolder and onBindViewHolder both depend on it, so the holder created for a row
 * always matches the cast made when binding it. Binding looks at the legs before and after each
 * row to decide which place names and times to show and how to colour the connecting lines. A
 * transit row's button builds origin and destination search results from the leg and passes them
 * to the optional LegSelectionListener.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.model.planner.SearchResult
import org.xms.g.maps.model.LatLng

/**
 * The itinerary is held in a var, but the shown code never reassigns it, so the list reflects only
 * the constructor argument.
 */
class ItineraryAdapter(private val ctx: Context, private var itinerary: Itinerary, private val listener: LegSelectionListener?) : RecyclerView.Adapter<ItineraryAdapter.ItineraryViewHolder>() {
    /**
     * Read once when the adapter is built; later changes to the storage flag are not picked up by
     * this instance.
     */
    private val hideAgencyName: Boolean = AppStorage.getInstance().isSingleVendor
    /**
     * Given its value in the init block at the end of the class; Kotlin runs initializers in
     * declaration order, and that block still runs before any row can be bound.
     */
    private var showTicketButton: Boolean

    /**
     * Receives the endpoints of a transit leg when its purchase button is clicked, plus the leg's
     * agency id.
     */
    interface LegSelectionListener {
        fun onLegSelected(fromSearchResult: SearchResult, toSearchResult: SearchResult, agencyCode: String?)
    }

    /**
     * A null leg list yields zero rows, so the later non-null assertions on legs are reached only
     * when legs is present.
     */
    override fun getItemCount(): Int = itinerary.legs?.size ?: 0

    /**
     * Any leg that is not a walk counts as transit.
     */
    override fun getItemViewType(position: Int): Int {
        val model = itinerary.legs!![position]
        return if (model.isNotWalk) {
            TYPE_TRANSIT
        } else TYPE_WALK
    }

    override fun onBindViewHolder(holder: ItineraryViewHolder, position: Int) {
        val model = itinerary.legs!![position]
        var linkedTransitLeg: PlannerLeg? = null
        // Holds the leg after this one, or null on the last row.
        if (position != itemCount - 1) linkedTransitLeg = itinerary.legs!![position + 1]
        var linkedWalkLeg: PlannerLeg? = null
        // Holds the leg before this one, or null on the first row.
        if (position != 0) linkedWalkLeg = itinerary.legs!![position - 1]
        // Spacer views appear only above the first row and below the last; the else branches reset
        // recycled holders.
        if (position == 0) {
            holder.topPaddingView.visibility = View.VISIBLE
        } else {
            holder.topPaddingView.visibility = View.GONE
        }
        if (position == itemCount - 1) {
            holder.bottomPaddingView.visibility = View.VISIBLE
        } else {
            holder.bottomPaddingView.visibility = View.GONE
        }
        if (getItemViewType(position) == TYPE_TRANSIT) {
            // This cast matches the holder that onCreateViewHolder made for the same view type.
            val transitViewHolder = holder as TransitViewHolder
            transitViewHolder.agencyView.visibility = if (hideAgencyName) View.GONE else View.VISIBLE
            transitViewHolder.purchaseButton.visibility = if (showTicketButton) View.VISIBLE else View.GONE
            val crowding = model.crowding
            // Both crowding views are hidden on every bind, whatever value crowding holds.
            transitViewHolder.aboutCrowdButton.visibility = View.GONE
            transitViewHolder.crowdView.visibility = View.GONE
            transitViewHolder.startTimeView.setCompoundDrawablesWithIntrinsicBounds(0, PlannerLeg.getTransportIcon(model.routeType), 0, 0)
            transitViewHolder.agencyView.text = model.agencyName
            transitViewHolder.startPlaceView.text = model.from!!.name

            //show to name and end time as next leg is not transit
            if (linkedTransitLeg == null || linkedTransitLeg.isWalk) {
                transitViewHolder.endPlaceView.text = model.to!!.name
            } else {
                // Recycled holders keep old text, so the end place is cleared explicitly when the
                // next leg is also transit.
                transitViewHolder.endPlaceView.text = null
            }
            if (model.startTime != null) {
                transitViewHolder.startTimeView.visibility = View.VISIBLE
                transitViewHolder.startTimeView.text = TimeFormatter.formatTime(model.startTime!!)
            }
            // The end time needs a following walk leg. On the last row the safe call yields null,
            // which is not true, so the time is hidden there even though the end place is shown.
            if (model.endTime != null && linkedTransitLeg?.isWalk == true) {
                transitViewHolder.endTimeView.visibility = View.VISIBLE
                transitViewHolder.endTimeView.text = TimeFormatter.formatTime(model.endTime!!)
            } else {
                transitViewHolder.endTimeView.visibility = View.GONE
            }
            transitViewHolder.lineView.text = ArrivalTextFormatter.format(ctx, model.route, model.routeLongName)
            transitViewHolder.headsignView.text = model.headsign
            // Each coloured part gets its background resource set first and its tint applied
            // afterwards, so the filter lands on the current drawable.
            transitViewHolder.lineLayout.background.setColorFilter(ColorUtils.createColorFilter(ColorResolver.parseColor(ctx, model.routeColor), ColorMode.LIGHTEN))
            transitViewHolder.busIcon.setImageDrawable(DrawableLoader.getDrawable(ctx, PlannerLeg.getTransportIcon(model.routeType)))
            transitViewHolder.agencyView.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            transitViewHolder.topView.setBackgroundResource(R.drawable.line_up)
            transitViewHolder.bottomView.setBackgroundResource(R.drawable.line_down)
            var prevCircleColor = ColorResolver.parseColor(ctx, model.routeColor)
            transitViewHolder.topView.background.setColorFilter(ColorUtils.createColorFilter(prevCircleColor, ColorMode.LIGHTEN))
            transitViewHolder.bottomView.background.setColorFilter(ColorUtils.createColorFilter(prevCircleColor, ColorMode.LIGHTEN))
            transitViewHolder.verticalLine.setBackgroundColor(prevCircleColor)
            transitViewHolder.purchaseButton.visibility = View.GONE
            // The lambda captures this position's leg, so a click reports that leg even after
            // other rows are bound.
            transitViewHolder.purchaseButton.setOnClickListener { view: View? -> notifyLegSelected(model, this@ItineraryAdapter, view) }


            //vertical lines
            //next transit leg
            if (linkedTransitLeg != null) {
                // The connector below the row takes this route's colour only when the next leg is
                // also transit. Otherwise it is white, which separates transit from walking.
                if (linkedTransitLeg.isNotWalk && model.isNotWalk) {
                    transitViewHolder.verticalLineNext.setBackgroundColor(ColorResolver.parseColor(ctx, model.routeColor))
                } else {
                    transitViewHolder.verticalLineNext.setBackgroundColor(Color.WHITE)
                }
            }

            //prev transit leg
            if (linkedWalkLeg != null) {
                // The connector above the row uses the previous leg's route colour, so two
                // consecutive transit legs join in the earlier leg's colour.
                if (linkedWalkLeg.isNotWalk && model.isNotWalk) {
                    transitViewHolder.verticalLinePrevious.setBackgroundColor(ColorResolver.parseColor(ctx, linkedWalkLeg.routeColor))
                } else {
                    transitViewHolder.verticalLinePrevious.setBackgroundColor(Color.WHITE)
                }
            }
        } else {
            val walkViewHolder = holder as WalkViewHolder
            walkViewHolder.walkForView.setCompoundDrawablesWithIntrinsicBounds(DrawableLoader.getDrawable(ctx, R.drawable.ic_walk), null, null, null)
            walkViewHolder.walkForView.visibility = View.VISIBLE
            // Both place labels are cleared first because only the first and last walk rows fill
            // them in.
            walkViewHolder.startPlaceView.text = null
            walkViewHolder.endPlaceView.text = null
            if (position == 0) {
                // A start name equal to this literal is replaced with the localized origin string;
                // any other name is shown unchanged.
                val originName = "Origin"
                var startLabel = model.from!!.name
                if (startLabel == originName) startLabel = ctx.getString(R.string.model_origin)
                walkViewHolder.startPlaceView.text = startLabel
            } else if (position == itemCount - 1) {
                var destLabel = "Destination"
                var endLabel = model.to!!.name
                // An end name equal to the literal is replaced with the localized destination
                // string in the same way.
                if (endLabel == destLabel) endLabel = ctx.getString(R.string.model_destination)
                walkViewHolder.endPlaceView.text = endLabel
            }
            // Whole units of 60 become minutes, and a remainder over 30 rounds up. For example,
            // 150 gives 2 (remainder 30), 151 gives 3, and anything under 60, including a missing
            // duration, gives 1.
            val duration = model.duration ?: 0
            var minutes = 1
            if (duration >= 60) {
                minutes = duration / 60
                val leftout = duration % 60
                if (leftout > 30) minutes += 1
            }
            walkViewHolder.walkForView.text = ctx.getString(R.string.itinerary_card_walk_for_time, minutes)
            walkViewHolder.startTimeView.visibility = View.GONE
            walkViewHolder.endTimeView.visibility = View.GONE
            // Times appear only on the edge rows; the non-null assertions require a start time on
            // the first leg and an end time on the last.
            if (position == 0) {
                walkViewHolder.startTimeView.visibility = View.VISIBLE
                walkViewHolder.startTimeView.text = TimeFormatter.formatTime(model.startTime!!)
                walkViewHolder.startTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            } else if (position == itemCount - 1) {
                walkViewHolder.endTimeView.visibility = View.VISIBLE
                walkViewHolder.endTimeView.text = TimeFormatter.formatTime(model.endTime!!)
            }
            // A list with a single walk leg gets the top background, because position 0 is checked
            // first.
            if (position == 0) {
                walkViewHolder.middleLayout.setBackgroundResource(R.drawable.walk_card_top)
            } else if (position == itemCount - 1) {
                walkViewHolder.middleLayout.setBackgroundResource(R.drawable.walk_card_bottom)
            } else {
                walkViewHolder.middleLayout.setBackgroundResource(R.drawable.walk_card_middle)
            }
        }
    }

    /**
     * Builds both endpoints with a fixed "bus_stop" type; the leg's from and to places and their
     * lat and lon must be non-null, or the assertions throw. It reports agencyId rather than the
     * agency name, and does nothing when no listener was given.
     */
    private fun notifyLegSelected(model: PlannerLeg, itineraryAdapter: ItineraryAdapter, view: View?) {
        val fromSearchResult = SearchResult(
                null,
                model.from!!.name,
                null,
                LatLng(model.from!!.lat!!, model.from!!.lon!!),
                null,
                "bus_stop"
        )
        val toSearchResult = SearchResult(
                null,
                model.to!!.name,
                null,
                LatLng(model.to!!.lat!!, model.to!!.lon!!),
                null,
                "bus_stop"
        )
        if (itineraryAdapter.listener != null) itineraryAdapter.listener.onLegSelected(fromSearchResult, toSearchResult, model.agencyId)
    }

    /**
     * Every view type other than TYPE_WALK gets the transit layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItineraryViewHolder {
        val holder: ItineraryViewHolder
        if (viewType == TYPE_WALK) {
            val view = LayoutInflater.from(ctx).inflate(R.layout.layout_itinerary_summary_walk_item, parent, false)
            holder = WalkViewHolder(view)
        } else {
            val view = LayoutInflater.from(ctx).inflate(R.layout.layout_itinerary_summary_transit_item, parent, false)
            holder = TransitViewHolder(view)
        }
        return holder
    }

    /**
     * Base holder for both row kinds, so the binder can set the spacer padding without knowing the
     * concrete type.
     */
    abstract class ItineraryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val topPaddingView: View
        val bottomPaddingView: View

        init {
            topPaddingView = itemView.findViewById(R.id.view_padding_top)
            bottomPaddingView = itemView.findViewById(R.id.view_padding_bottom)
        }
    }

    /**
     * The view lookups run once per holder, and the binder reuses them on every rebind.
     */
    class WalkViewHolder(view: View) : ItineraryViewHolder(view) {
        val startTimeView: TextView
        val endTimeView: TextView
        val startPlaceView: TextView
        val endPlaceView: TextView
        val walkForView: TextView
        val middleLayout: FrameLayout

        init {
            startTimeView = itemView.findViewById(R.id.tv_start_time)
            endTimeView = itemView.findViewById(R.id.tv_end_time)
            startPlaceView = itemView.findViewById(R.id.tv_start_place)
            endPlaceView = itemView.findViewById(R.id.tv_end_place)
            walkForView = itemView.findViewById(R.id.tv_walk_for)
            middleLayout = itemView.findViewById(R.id.layout_middle)
        }
    }

    /**
     * The purchase button, line colours and crowding views exist only in the transit layout.
     */
    class TransitViewHolder(view: View) : ItineraryViewHolder(view) {
        val startTimeView: TextView
        val endTimeView: TextView
        val startPlaceView: TextView
        val endPlaceView: TextView
        val lineView: TextView
        val busIcon: ImageView
        val headsignView: TextView
        val lineLayout: View
        val agencyView: TextView
        val purchaseButton: AppCompatButton
        val verticalLine: View
        val verticalLinePrevious: View
        val verticalLineNext: View
        val topView: View
        val bottomView: View
        val crowdView: AppCompatTextView
        val aboutCrowdButton: AppCompatImageButton

        init {
            startTimeView = itemView.findViewById(R.id.tv_start_time)
            endTimeView = itemView.findViewById(R.id.tv_end_time)
            startPlaceView = itemView.findViewById(R.id.tv_start_place)
            endPlaceView = itemView.findViewById(R.id.tv_end_place)
            lineView = itemView.findViewById(R.id.tv_line)
            busIcon = itemView.findViewById(R.id.iv_bus)
            headsignView = itemView.findViewById(R.id.tv_headsign)
            lineLayout = itemView.findViewById(R.id.layout_line)
            agencyView = itemView.findViewById(R.id.tv_agency)
            purchaseButton = itemView.findViewById(R.id.btn_purchase_tickets)
            verticalLine = itemView.findViewById(R.id.view_vertical_line)
            verticalLinePrevious = itemView.findViewById(R.id.view_vertical_line_previous)
            verticalLineNext = itemView.findViewById(R.id.view_vertical_line_next)
            topView = itemView.findViewById(R.id.view_top)
            bottomView = itemView.findViewById(R.id.view_bottom)
            crowdView = itemView.findViewById(R.id.tv_crowd)
            aboutCrowdButton = itemView.findViewById(R.id.btn_about_crowd)
        }
    }

    companion object {
        /**
         * These values only need to differ from each other, since they are compared solely against
         * the view type.
         */
        const val TYPE_WALK: Int = 123
        const val TYPE_TRANSIT: Int = 759
    }

    /**
     * Sets showTicketButton from the storage's trip-based tickets flag; it is read only when
     * transit rows are bound.
     */
    init {
        val storage: AppStorage = AppStorage.Companion.getInstance()
        showTicketButton = storage.isTicketsTripBased
    }
}
