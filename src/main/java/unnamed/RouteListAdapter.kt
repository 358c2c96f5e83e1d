/*
 * Turns a list of routes into a flat, filterable RecyclerView list of header and direction rows,
 * drawn above a loading footer from LoadingFooterAdapter. The init block expands each route into
 * one header row and one row per headsign. The filter swaps filteredRoutes, which every
 * position-based method reads. Rows are treated as a fixed 48dp tall, so fast-scroll offsets and
 * total height come from simple multiplication.
 */
package unnamed

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import kotlin.math.roundToInt

class RouteListAdapter(
    ctx: Context,
    val routes: ArrayList<Route>,
    val listener: OnRouteSelectedListener?
) : LoadingFooterAdapter(ctx), Filterable, FastScrollAdapter, ScrollOffsetProvider {

    /**
     * Full unfiltered expansion built once in init; the filter always starts from this list, so
     * earlier filtering never narrows later results.
     */
    private val allRoutes = ArrayList<RouteItem>()
    var filteredRoutes = ArrayList<RouteItem>()

    init {
        // A route with two headsigns yields three entries in order: a header holding both
        // headsigns, then one direction row per headsign. routeIndex records the route's position
        // in routes so rows can find their Route again.
        routes.forEachIndexed { index, route ->
            val it = RouteItem()
            it.routeCode = route.color
            it.displayName = route.longName
            it.subtitle = route.shortName
            it.setAgency(route.routeId)
            it.routeIndex = index
            it.header = true
            route.headsigns?.forEach { h ->
                it.headsigns.add(h)
            }
            allRoutes.add(it)

            route.headsigns?.forEach { headsign ->
                allRoutes.add(RouteItem().also {
                    it.routeCode = route.color
                    it.headsigns.add(headsign)
                    it.displayName = route.longName
                    it.subtitle = route.shortName
                    it.setAgency(route.routeId)
                    it.routeIndex = index
                    it.header = false
                    it.sortOrder = route.type
                })
            }
        }
        // Start unfiltered so the list shows every row before any filter runs.
        filteredRoutes = ArrayList(allRoutes)
    }

    /**
     * 48dp converted to pixels, e.g. 96 px at density 2.0; the offset and height methods assume
     * every row has this height.
     */
    private val rowHeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 48f, ctx.resources.displayMetrics
    ).toInt()

    override fun getSectionLetter(position: Int): Char {
        val item = filteredRoutes.getOrNull(position) ?: return ' '
        // An empty displayName gives no first character, so the subtitle's first letter is used,
        // and a blank when neither has one.
        return item.displayName?.getOrNull(0) ?: item.subtitle?.getOrNull(0) ?: ' '
    }

    override fun getItemOffset(index: Int) = index * rowHeight
    override fun getTotalHeight() = getContentCount() * rowHeight
    /**
     * Returns a row index rather than pixels: 30 rows at fraction 0.5 gives 15.
     */
    override fun getScrollOffset(fraction: Float) = (getContentCount() * fraction).roundToInt()

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this on a worker thread, so it only builds a new list and leaves
             * filteredRoutes alone.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val filtered = when {
                    constraint.isNullOrEmpty() -> ArrayList(allRoutes)
                    else -> {
                        ArrayList(allRoutes.filter {
                            // Matching is case-insensitive on the display name or any headsign;
                            // the subtitle is not searched. Headers carry all their headsigns, so
                            // a header stays whenever one of its directions matches.
                            it.displayName?.contains(constraint, ignoreCase = true) == true || it.headsigns.any {
                                it.contains(
                                    constraint,
                                    ignoreCase = true
                                )
                            }
                        })
                    }
                }
                results.count = filtered.size
                results.values = filtered
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the UI thread; a null result clears the list instead of keeping the old
                // rows.
                filteredRoutes = if (results != null) results.values as ArrayList<RouteItem> else ArrayList()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Every item built in init sets routeIndex, so the non-null assertion holds for them.
     */
    private val RouteItem.route get() = routes[routeIndex!!]

    interface OnRouteSelectedListener {
        fun onRouteSelected(route: Route, headsign: String)
    }

    override fun getItemViewType(position: Int): Int {
        val defaultType = super.getItemViewType(position)
        // Positions not claimed by the loading footer index filteredRoutes directly.
        if (defaultType != loadingViewType) {
            return if (filteredRoutes[position].header) VIEW_TYPE_HEADER else VIEW_TYPE_DIRECTION
        }
        return defaultType
    }

    override fun getContentCount() = filteredRoutes.size

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val routeItem = filteredRoutes[position]
        if (routeItem.header) {
            (holder as HeaderViewHolder).nameView.text =
                routeItem.displayName ?: routeItem.subtitle ?: ""
        } else {
            // Direction rows hold exactly one headsign, so index 0 is their direction.
            val arrivalsText = ArrivalTextFormatter.format(context, routeItem.route)
            (holder as DirectionViewHolder).apply {
                directionView.text = routeItem.headsigns[0]
                shortNameView.text = arrivalsText
                directionView.contentDescription = context.getString(
                    R.string.route_item_content_description,
                    arrivalsText, routeItem.headsigns[0]
                )
                val lineColor = ColorResolver.parseColor(context, routeItem.routeCode)
                lineView.background.apply {
                    // LIGHTEN blending tints the line marker's background with the route colour.
                    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(lineColor, BlendModeCompat.LIGHTEN)
                }
                busIcon.setImageDrawable(AppCompatResources.getDrawable(context, Route.getIconRes(routeItem.sortOrder)))
            }
            // Set on every bind so a recycled holder reports the route and headsign of its current
            // row.
            holder.itemView.setOnClickListener {
                listener?.onRouteSelected(routeItem.route, routeItem.headsigns[0])
            }
        }
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the header gets the direction layout.
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_line_header, parent, false))
        } else {
            DirectionViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_line_direction, parent, false))
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView = view.findViewById<AppCompatTextView>(R.id.tv_line_name)
    }

    class DirectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val directionView = view.findViewById<AppCompatTextView>(R.id.tv_line_direction)
        val shortNameView = view.findViewById<AppCompatTextView>(R.id.tv_route_shortname)
        val lineView = view.findViewById<ConstraintLayout>(R.id.iv_line)
        val busIcon = view.findViewById<AppCompatImageView>(R.id.iv_bus)
    }

    /**
     * One display row; header rows have no sortOrder, and only direction rows supply it for the
     * icon.
     */
    class RouteItem {
        var header: Boolean = false
        var routeCode: String? = null
        var displayName: String? = ""
        var subtitle: String? = ""
        var headsigns: ArrayList<String> = ArrayList()
        var routeIndex: Int? = null
        var sortOrder: Int? = null

        // The agency is accepted but not stored.
        fun setAgency(agency: String?) {}
    }

    companion object {
        /**
         * getItemViewType returns these two values for content rows, and createContentViewHolder
         * checks them to pick the layout.
         */
        const val VIEW_TYPE_HEADER = 456
        const val VIEW_TYPE_DIRECTION = 100
    }
}
