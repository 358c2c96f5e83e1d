/*
 * Shows a list of stop times in a RecyclerView, with an optional title row on top and a loading
 * footer handled by the base LoadingFooterAdapter. getItemViewType picks the title, multi-vendor
 * or simple type, createContentViewHolder inflates the matching layout, and bindContentViewHolder
 * maps each stop time's trip, route and arrival time onto a TimeViewHolder. When showTitle is
 * true, adapter positions run one ahead of the stopTimes index. Tapping a row hands its stop time
 * to the optional listener.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

class StopTimeAdapter2(val stopTimes: ArrayList<StopTime2>, ctx: Context, val listener: StopTimeListener? = null, val showTitle : Boolean = true) : LoadingFooterAdapter(ctx) {

    /**
     * Read once when the adapter is built: the multi-vendor layout is used whenever storage is not
     * single-vendor at that moment.
     */
    val multiVendor = AppStorage.getInstance().isSingleVendor.not()

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TITLE_VIEWTYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_title_ongoing_lines, parent, false)
                viewHolder = TitleViewHolder(view)
            }

            MULTI_MODE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_multivendor_time_list_item, parent, false)
                viewHolder = TimeViewHolder(view)
            }

            else ->  {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_time_list_item, parent, false)
                viewHolder = TimeViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // The base class decides first so the loading footer keeps its own type; only content
        // positions reach the checks below.
        val handledType = super.getItemViewType(position)
        if (handledType == loadingViewType) return handledType

        if ((position == 0) and (showTitle)) return TITLE_VIEWTYPE

        return if(multiVendor) MULTI_MODE else SIMPLE_MODE
    }

    override fun getContentCount(): Int {
        // An empty list yields no rows at all, not even the title; for example 3 stop times with
        // showTitle give 4 rows, the title at 0.
        return if (stopTimes.isEmpty()) 0 else (if(showTitle) (stopTimes.size + 1) else stopTimes.size)
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == TITLE_VIEWTYPE) return;
        // Shift past the title row: with showTitle, position 1 binds stopTimes[0].
        val cc = (if(showTitle) stopTimes[position - 1] else stopTimes[position])

        val arrivesLabel = ArrivalTextFormatter.format(context, cc.trip?.route)
        val timeHolder = holder as TimeViewHolder
        timeHolder.titleView?.text = cc.trip?.headsign
        timeHolder.subtitleView?.text = arrivesLabel
        timeHolder.timeView?.text = cc.trip?.route?.agency?.name
        timeHolder.titleView?.contentDescription = "${context.getString(R.string.service_arrives_content_description, arrivesLabel)} ${cc.trip?.headsign}"
        // Clears any icon left by a recycled row; only imprecise realtime rows set one again
        // below.
        timeHolder.detailView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        // A realtime arrival wins over the scheduled one when present; a null result becomes an
        // empty string.
        val displayTime = (if (cc.hasRealtimeArrival()) (cc.realtimeArrival) else cc.arrivalTime) ?: ""

        // "HH:mm:ss" is shortened to "HH:mm"
        var timeFrench = (if (displayTime.length == 8) displayTime.substring(0, 5) else displayTime)
        if (cc.hasRealtimeArrival()) {
            // Precise realtime times get the real-time prefix, while imprecise ones get a schedule
            // icon instead.
            if (cc.isPrecise()) {
                timeFrench = context.getString(R.string.real_time_prefix, timeFrench)
            } else {
                timeHolder.detailView?.setCompoundDrawablesWithIntrinsicBounds(DrawableLoader.loadDrawable(context, R.drawable.ic_schedule), null, null, null)
            }
            // The realtime branch sets visible status and bold text; the else branch must reset
            // both because holders are recycled.
            timeHolder.statusView?.visibility = View.VISIBLE

            timeHolder.detailView?.setTextColor(ContextCompat.getColor(context, R.color.font_black))
            timeHolder.detailView?.typeface = Typeface.DEFAULT_BOLD
            if (!cc.getAdvice().isNullOrEmpty()) {
                timeHolder.statusView?.text = cc.getAdvice()
            }
        } else {
            timeHolder.statusView?.visibility = View.GONE
            timeHolder.detailView?.setTextColor(Color.parseColor("#de000000"))
            timeHolder.detailView?.typeface = Typeface.DEFAULT
        }
        timeHolder.detailView?.text = timeFrench

        val routeColor = cc.trip?.route?.color

        var color = ColorResolver.parseColor(context, routeColor)
        // The route color tints the row background using LIGHTEN blending.
        timeHolder.layout.background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.LIGHTEN))

        color = ColorResolver.parseColor(context, "", R.color.font_black)
        timeHolder.timeView?.setTextColor(color)

        timeHolder.iconView?.setImageDrawable( DrawableLoader.loadDrawable(context, Route.getIconRes(cc.trip?.route?.type)))

        // The listener may be null, in which case taps do nothing.
        timeHolder.itemView.setOnClickListener { listener?.onStopTimeClick(cc) }
    }

    /**
     * Views are nullable so either list-item layout can omit some; layout is declared non-null, so
     * layout_bus must exist in both.
     */
    class TimeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: AppCompatTextView?
        val subtitleView: AppCompatTextView?
        val timeView: AppCompatTextView?
        val statusView: AppCompatTextView?
        val detailView: AppCompatTextView?
        val layout: View
        val iconView : AppCompatImageView?

        init {
            this.titleView = v.findViewById<AppCompatTextView>(R.id.titleView)
            this.subtitleView = v.findViewById<AppCompatTextView>(R.id.subtitleView)
            this.timeView = v.findViewById<AppCompatTextView>(R.id.timeView)
            this.statusView = v.findViewById<AppCompatTextView>(R.id.statusView)
            this.detailView = v.findViewById<AppCompatTextView>(R.id.detailView)
            this.layout = v.findViewById<ConstraintLayout>(R.id.layout_bus)
            this.iconView = v.findViewById(R.id.iconView)
        }
    }

    class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v)

    companion object {

        /**
         * View type ids must differ from each other so getItemViewType and createContentViewHolder
         * agree.
         */
        private val TITLE_VIEWTYPE = 458

        val SIMPLE_MODE = 743
        val MULTI_MODE = 4
    }
}
