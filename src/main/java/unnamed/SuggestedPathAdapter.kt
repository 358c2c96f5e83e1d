/*
 * Shows planned itineraries as cards, with a header row at position 0 and a footer at the last
 * position. Each card shows a rounded duration, start and end times, the first transit departure,
 * and a horizontal strip of walk and bus leg views. While binding, it builds a spoken content
 * description in a StringBuilder, so accessibility services read the card as one text. Taps on the
 * card or on the leg strip report the itinerary and its index in the data list to
 * SuggestedPathListener. The three view types map to three holder classes created in
 * onCreateViewHolder.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.views.BusIndicationView
import it.fenvivo.generic.views.IndicationView
import it.fenvivo.generic.views.WalkIndicationView
import java.util.Locale

class SuggestedPathAdapter(
    val ctx: Context,
    private val itineraries: ArrayList<Itinerary>?,
    val listener: SuggestedPathListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // n itineraries give n + 2 rows, counting header and footer; a null or empty list gives 0,
        // with no header or footer either. Example: 3 itineraries give 5 rows.
        return if (itineraries.isNullOrEmpty()) 0 else itineraries.size + 2
    }

    override fun getItemViewType(index: Int): Int {
        // With 3 itineraries, index 0 is the header, index 4 is the footer and indexes 1 to 3 are
        // items.
        return when (index) {
            0 -> VIEW_TYPE_HEADER
            itemCount - 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header and footer rows carry no data, so nothing is bound for them.
        if (holder.itemViewType != VIEW_TYPE_ITEM) return

        // Subtract one to skip the header: adapter position 1 maps to itineraries[0].
        val itinerary = itineraries!![position - 1]
        val description = StringBuilder()
        var duration = ctx.getString(R.string.min)
        val durationValue: String
        // A missing duration is treated as 0 and shown as "0" seconds.
        val seconds = itinerary.duration ?: 0

        // Whole minutes, rounded up past half a minute; seconds below one minute
        if (seconds >= 60) {
            var minutes = seconds / 60
            // Worked numbers: 150 s gives 2 min with remainder 30, which is not above 30, so it
            // stays 2; 151 s gives 3 min; 45 s shows "45" in seconds.
            if (seconds % 60 > 30) minutes++
            durationValue = minutes.toString()
        } else {
            durationValue = seconds.toString()
            duration = ctx.getString(R.string.sec)
        }

        val view: SuggestedPathViewHolder = holder as SuggestedPathViewHolder
        view.durationNumber.text = durationValue
        // Values of three or more digits, such as 120 minutes, use the smaller text size so they
        // fit.
        if (durationValue.length > 2)
            view.durationNumber.setTextSize(16F)
        else
            view.durationNumber.setTextSize(24F)

        view.durationUnit.text = duration
        // Both times are force-unwrapped, so an itinerary missing either one throws during
        // binding.
        view.departureDestinationTime.text = ctx.getString(R.string.sectionStartEnd,
                TimeFormatter.formatTime(itinerary.startTime!!),
                TimeFormatter.formatTime(itinerary.endTime!!))

        description
                .append("\n")
                .append(durationValue)
                .append(" ").append(duration)

        view.pathLayout.removeAllViews()
        val legs = itinerary.legs
        if (legs != null) {
            // Only the first non-walk leg sets locationTime, with its start time and departure
            // stop.
            var isDestinationApplied = false

            for ((legIndex, leg) in legs.withIndex()) {
                // Every leg after the first is joined in the description with the "with" word.
                if (legIndex > 0)
                    description.append(ctx.getString(R.string.wordWith))
                val indicationView: IndicationView
                if (leg.isWalk) {
                    indicationView = WalkIndicationView(ctx).apply {
                        findViewById<AppCompatTextView>(R.id.viewIndicationTextView).text = leg.durationMinutes.toString()
                    }
                    description.append(
                        " ",
                        ctx.getString(R.string.walkDurationDescription, leg.durationMinutes),
                        " ")
                } else {
                    if (!isDestinationApplied) {
                        isDestinationApplied = true
                        view.locationTime.text = ctx.getString(R.string.goToDestination,
                                TimeFormatter.formatTime(leg.startTime!!),
                                leg.from?.name)
                    }
                    indicationView = BusIndicationView(ctx)
                    // The label falls back from route to routeLongName to an empty string, and the
                    // word "Linea" is stripped, so "Linea 5" becomes "5".
                    var busLabel: String = leg.route.orEmpty()
                    if (busLabel.isEmpty())
                        busLabel = leg.routeLongName ?: ""
                    if (busLabel.contains("Linea")) busLabel = busLabel.replace("Linea", "").trim()
                    indicationView.setBus(busLabel)
                    indicationView.setBusIcon(PlannerLeg.getTransportIcon(leg.routeType))

                    // The spoken description prefers routeLongName, the reverse of the fallback
                    // order used for the visible label.
                    val destinationName = leg.routeLongName ?: leg.route
                    description
                            .append(ctx.getString(R.string._take_x_,
                                    destinationName).lowercase(Locale.getDefault()))
                    val color = ColorResolver.parseColor(ctx, leg.routeColor)
                    // Tints the leg view's background with the route colour.
                    indicationView.findViewById<ConstraintLayout>(R.id.containerLayout)
                            .background.colorFilter = ColorUtils.createColorFilter(color, ColorMode.LIGHTEN)
                }

                // Every leg except the first is marked as indicating.
                indicationView.setIndicating(legIndex > 0)
                // Indication views are added on every bind; earlier ones are removed before the
                // loop, so a recycled holder shows only this itinerary's legs.
                view.pathLayout.addView(indicationView)
            }
        }

        // Click listener
        view.pathLayout.setOnClickListener { holder.itemView.performClick() }
        // Reports the data index, which is the adapter position minus the header row.
        holder.itemView.setOnClickListener { listener?.onItinerarySelected(itinerary, position - 1) }

        // Append location and then timings
        description
                .append("\n", view.locationTime.text.toString().lowercase(Locale.getDefault()))
                .append("\n", view.departureDestinationTime.text.toString().lowercase(Locale.getDefault()))

        // Crowding info is hidden
        itinerary.recalculate()
        // The crowd views are hidden on every bind, so a recycled holder never shows them.
        view.aboutCrowdButton.visibility = View.GONE
        view.crowdText.visibility = View.GONE

        // Accessibility settings
        ViewUtils.setAccessibilityHeading(view.durationNumber, 2)
        UiHelper.applyAccessibilityHeading(view.pathScroll, 2)
        ViewUtils.setAccessibilityHeading(view.durationUnit, 2)
        ViewUtils.setAccessibilityHeading(view.locationTime, 2)

        // With TalkBack on, the scroll view and strip are made non-focusable and non-clickable,
        // keeping focus on the card and its combined description.
        if (UiHelper.isTalkBackEnabled(ctx)) {
            view.pathScroll.isFocusable = false
            view.pathScroll.isClickable = false
            view.pathLayout.isFocusable = false
            view.pathLayout.isClickable = false
        }

        // The description reads, in order: duration, legs, departure, then start and end times.
        holder.itemView.contentDescription = description.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View?
        var holder: RecyclerView.ViewHolder

        // The else branch covers VIEW_TYPE_ITEM and any other value.
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                view = LayoutInflater.from(ctx).inflate(R.layout.item_suggested_path_header, parent, false)
                holder = SuggestedPathHeaderHolder(view)
            }
            VIEW_TYPE_FOOTER -> {
                view = LayoutInflater.from(ctx).inflate(R.layout.item_suggested_path_footer, parent, false)
                holder = SuggestedPathFooterHolder(view)
            }
            else -> {
                view = LayoutInflater.from(ctx).inflate(R.layout.layout_suggested_path, parent, false)
                holder = SuggestedPathViewHolder(view)
            }
        }

        return holder
    }

    companion object {
        /**
         * These values only need to differ from each other; getItemViewType and onCreateViewHolder
         * compare against them.
         */
        const val VIEW_TYPE_HEADER = 12
        const val VIEW_TYPE_ITEM = 142
        const val VIEW_TYPE_FOOTER = 675
    }

    class SuggestedPathHeaderHolder(view: View) : RecyclerView.ViewHolder(view)

    class SuggestedPathViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The views are looked up once when the holder is created and then reused on every bind.
         */
        val durationNumber: AppCompatTextView = view.findViewById(R.id.tv_duration_number)
        val durationUnit: AppCompatTextView = view.findViewById(R.id.tv_duration_unit)
        val locationTime: AppCompatTextView = view.findViewById(R.id.tv_location_time)
        val departureDestinationTime: AppCompatTextView = view.findViewById(R.id.tv_departure_destination_time)
        val pathLayout: LinearLayout = view.findViewById(R.id.layout_path)
        val pathScroll: HorizontalScrollView = view.findViewById(R.id.layout_path_scroll)
        val crowdText: AppCompatTextView = view.findViewById(R.id.tv_crowd)
        val aboutCrowdButton: AppCompatImageButton = view.findViewById(R.id.btn_about_crowd)

    }

    class SuggestedPathFooterHolder(view: View) : RecyclerView.ViewHolder(view)

    interface SuggestedPathListener {

        /**
         * position is an index into the itineraries list, not an adapter position.
         */
        fun onItinerarySelected(itinerary: Itinerary, position: Int)

    }
}
