/*
 * Shows a list of stop times in a RecyclerView, with an optional title row at position 0 and a
 * loading footer handled by LoadingFooterAdapter. The constructor builds routesByStopId once, and
 * every bind looks up the row's route there to fill the route name, agency, icon and background
 * tint. getItemViewType picks header, compact or multivendor rows, and createContentViewHolder
 * inflates the matching layout for each type. Row clicks go to the optional listener, together
 * with that row's stop time and route.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

class StopTimeAdapter3(
    val stopTimes: List<StopTime3>,
    val routes: ArrayList<Route>,
    ctx: Context,
    val listener: StopTimeClickListener? = null ,
    val showHeader: Boolean = true,
): LoadingFooterAdapter(ctx){

    /**
     * Read once at construction. A single-vendor setting makes every non-header row use the
     * compact view type; later changes to the setting are not picked up by this adapter.
     */
    val compactMode = AppStorage.getInstance().isSingleVendor

    /**
     * Maps each stop id to its route, or to null when no route matched. It is filled only in init
     * and read on every bind.
     */
    val routesByStopId: HashMap<Long, Route?> = hashMapOf()

    init {
        //fast-track
        if(routes.size == 1){
            if(stopTimes.isNotEmpty()){
                // Throws if a stop time has a null stopId.
                stopTimes.forEach { routesByStopId[it.stopId!!] = routes[0] }
            }
        }else{
            for(stopTimeId in stopTimes.map { it.stopId }.distinct()){
                // Takes the first route whose id equals the stop id, or null if none does, so a
                // stop with no match still gets a null entry.
                val current: Route? =
                    routes.filter { it.id == stopTimeId}.getOrNull(0)

                // A null stop id throws here as well.
                routesByStopId[stopTimeId!!] = current
            }
        }

    }

    companion object {
        const val HEADER = 458
        const val COMPACT = 743
    }

    override fun getItemViewType(position: Int): Int {
        val passThrough: Int = super.getItemViewType(position)

        // The loading footer type from the superclass is returned unchanged, before any header or
        // row check.
        if(passThrough == loadingViewType){
            return passThrough
        }
        // Position 0 is the title only when showHeader is set; otherwise it is an ordinary row.
        return if(position == 0 && showHeader){
            HEADER
        }else{
            if(compactMode){
                COMPACT
            }else{
                0x04
            }
        }
    }

    class TitleViewHolder(view: View): RecyclerView.ViewHolder(view)

    class StopTimeViewHolder(view: View): RecyclerView.ViewHolder(view){
        val stopNameView: AppCompatTextView? =
            itemView.findViewById(R.id.textStopName)

        val routeNameView: AppCompatTextView? =
            itemView.findViewById(R.id.textRouteName)

        val agencyView: AppCompatTextView? =
            itemView.findViewById(R.id.textAgency)

        val realtimeView: AppCompatTextView? =
            itemView.findViewById(R.id.textRealtime)

        val timeView: AppCompatTextView? =
            itemView.findViewById(R.id.textTime)


        /**
         * Declared non-null, so inflating a row layout without layoutBus fails when the holder is
         * built.
         */
        val layout: View = itemView.findViewById<ConstraintLayout>(R.id.layoutBus)


        val iconView: AppCompatImageView? =
            itemView.findViewById(R.id.imageIcon)
    }

    override fun getContentCount(): Int {
        // An empty list returns 0, so the title row is hidden as well. For example, three stop
        // times with showHeader give 4.
        if(stopTimes.isEmpty()){
            return 0
        }
        return if(showHeader){
            stopTimes.size + 1
        }else{
            stopTimes.size
        }
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The title row has no data to bind.
        if(holder.getItemViewType() == HEADER){
            return
        }

        // Shifts past the title row: with showHeader, adapter position 1 reads stopTimes[0].
        val adjustedPosition = if(showHeader) position - 1 else position

        val stopTime: StopTime3 = stopTimes[adjustedPosition]
        val route: Route? = routesByStopId[stopTime.stopId]
        val viewHolder: StopTimeViewHolder = holder as StopTimeViewHolder



        viewHolder.stopNameView?.text = stopTime.stopName
        viewHolder.routeNameView?.text = route?.shortName

        // Prefers a non-empty realtime arrival and falls back to the scheduled one, then to an
        // empty string when that is null.
        var timeString: String =
            if(stopTime.realtimeArrival.isNullOrEmpty()){
                stopTime.scheduledArrival
            }else{
                stopTime.realtimeArrival
            } ?: ""

        // An 8-character value such as "14:05:30" is cut to "14:05"; values of any other length
        // are shown unchanged.
        if(timeString.length == 8){
            timeString = timeString.substring(0, 5)
        }


        viewHolder.stopNameView?.contentDescription =
            "${stopTime.stopName} ${context.getString(R.string.next_arrival_at, route?.shortName)}"


        // Uses the route's agencyName and falls back to its agency's name; both are null when the
        // stop has no route.
        val currentVendor =
            route?.agencyName ?: route?.agency?.name

        viewHolder.agencyView?.text = currentVendor


        viewHolder.timeView
            ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        // Both branches set visibility, color and typeface, since a recycled holder would
        // otherwise keep the previous row's style. Realtime rows get the prefix string, a visible
        // realtime label and bold green text.
        if(!stopTime.realtimeArrival.isNullOrEmpty()){
            timeString = context.getString(R.string.real_time_prefix, timeString)
            viewHolder.realtimeView?.visibility = View.VISIBLE

            viewHolder.timeView?.setTextColor(
                ContextCompat.getColor(context, R.color.material_ui_dark_green)
            )
            viewHolder.timeView?.setTypeface(Typeface.DEFAULT_BOLD)
        }else{
            viewHolder.realtimeView?.visibility = View.GONE
            viewHolder.timeView?.setTextColor(
                Color.parseColor("#de000000")
            )
            viewHolder.timeView?.setTypeface(Typeface.DEFAULT)
        }

        viewHolder.timeView?.text = timeString


        val baseColor: Int = ColorResolver.parseColor(context, route?.color)

        // Tints the row background with the route color using the LIGHTEN blend mode.
        viewHolder.layout.background.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(baseColor, BlendModeCompat.LIGHTEN)
        )

        val textColor = ColorResolver.parseColor(context, "", R.color.material_ui_dark_green)


        viewHolder.agencyView?.setTextColor(textColor)

        viewHolder.iconView?.setImageDrawable(
            AppCompatResources.getDrawable(context, Route.getIconRes(route?.type))
        )


        // The lambda captures this row's stop time and route; with no listener set, the click does
        // nothing.
        viewHolder.itemView.setOnClickListener {
            listener?.onStopTimeClick(stopTime, route)
        }
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        // Type 0x04 inflates the multivendor row and HEADER the title. COMPACT and any other type
        // fall to the else branch and get the standard time row.
        when(viewType){
            0x04 -> {
                holder = StopTimeViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.layout_multivendor_time_list_item,
                        parent,
                        false
                    )
                )

            }

            HEADER -> {
                holder = TitleViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.layout_title_ongoing_lines,
                        parent,
                        false
                    )
                )
            }

            else -> {
                holder = StopTimeViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.layout_time_list_item,
                        parent,
                        false
                    )
                )

            }

        }


        return holder
    }



}
