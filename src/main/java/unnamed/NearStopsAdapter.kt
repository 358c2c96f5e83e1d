/*
 * Fills a RecyclerView with nearby stops, one row per stop showing its name, distance and vehicle
 * icon, and passes taps to an optional StopListener. Only the row at position 0 shows departure
 * times. Its first bind starts a background thread that runs a StopTimesRequest, stores the
 * results through setStopTimes and then, on the UI thread, redraws row 0 with notifyItemChanged.
 * The stopTimes list and the volatile loading flag are shared by that thread and by binding.
 * Together they decide whether row 0 hides its times, starts the fetch, or draws up to two
 * departures into its two slots.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.infomobile.StopTimesResponse

class NearStopsAdapter(
    private var stops: ArrayList<Stop>,
    ctx: Context,
    val listener: StopListener?
) : LoadingFooterAdapter(ctx) {
    /**
     * Read once when the adapter is built. When true, times use layout_time_list_item. Otherwise
     * they use the multivendor layout, which also shows the agency name and a route icon.
     */
    private val simpleTimeLayout = AppStorage.getInstance().isSingleVendor
    /**
     * Null means the times were never stored, and row 0 may start a fetch. An empty list means the
     * fetch returned nothing, so the times stay hidden. Only the first two entries are drawn.
     */
    private var stopTimes: ArrayList<StopTime2>? = null
    /**
     * Written on the fetch thread and read while binding on the UI thread. Row 0 starts a fetch
     * only while this is false and stopTimes is null.
     */
    @Volatile
    private var loading = false

    /**
     * Every callback is optional, because each handler below calls through listener?. A null
     * listener makes taps do nothing.
     */
    interface StopListener {
        fun onStopClicked(stop: Stop)
        fun onStopTimeClicked(stop: Stop, stopTime: StopTime2)
        fun onShowMoreClicked(stop: Stop)
    }

    /**
     * Caches the views of layout_near_stop_list_item. The two FrameLayout slots start empty and
     * receive freshly inflated time views on each bind of row 0.
     */
    class StopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutMain: ConstraintLayout = view.findViewById(R.id.layout_main)
        val stopNameView: AppCompatTextView = view.findViewById(R.id.tv_stop_name)
        val distanceView: AppCompatTextView = view.findViewById(R.id.tv_stop_distance)
        val busIcon: AppCompatImageView = view.findViewById(R.id.iv_bus)
        val timesLayout: LinearLayout = view.findViewById(R.id.layout_times)
        val firstTimeSlot = view.findViewById<FrameLayout>(R.id.layout_time_1)
        val secondTimeSlot = view.findViewById<FrameLayout>(R.id.layout_time_2)
        val showMoreButton = view.findViewById<AppCompatButton>(R.id.btn_show_more)
        val accessibilityIcon: AppCompatImageView = view.findViewById(R.id.iv_accessibility)
    }

    /**
     * Both time handlers make the same callback and differ only in the StopTime2 captured when the
     * row was bound.
     */
    private fun onFirstTimeClick(stop: Stop, stopTime: StopTime2, @Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onStopTimeClicked(stop, stopTime)
    }
    private fun onSecondTimeClick(stop: Stop, stopTime: StopTime2, @Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onStopTimeClicked(stop, stopTime)
    }
    private fun onStopClick(stop: Stop, @Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onStopClicked(stop)
    }
    private fun onShowMoreClick(stop: Stop, @Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onShowMoreClicked(stop)
    }

    /** carica gli orari della fermata, eseguendo una chiamata REST */
    private fun fetchStopTimes(stop: Stop) {
        // Set before the blocking request, so a rebind of row 0 during the request does not start
        // a second thread.
        loading = true
        // Blocking network call, so this must run off the main thread; bind runs it in its own
        // Thread. A null stopId throws here, and the exception is swallowed by that thread's
        // catch.
        val response = StopTimesRequest(context, stop.stopId!!).execute()
        // A null or failed response leaves stopTimes null, so row 0 keeps its times hidden.
        if (response?.isSuccess == true) {
            setStopTimes((response as StopTimesResponse).results)
            // The redraw is posted only when context is an AppCompatActivity. Otherwise the times
            // are stored but appear only when row 0 is next bound.
            val act = context as? AppCompatActivity
            act?.runOnUiThread { refreshFirstItem() }
        }
    }

    /**
     * One content row per stop, in list order.
     */
    override fun getContentCount(): Int {
        return stops.size
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val stop = stops[position]
        val stopHolder = holder as StopViewHolder
        stopHolder.stopNameView.text = stop.name
        val ctx: Context = context
        // The distance is cut to a whole number before formatting; for example, 153.7 becomes 153.
        stopHolder.distanceView.text = ctx.getString(R.string.distance_from_you, stop.distance?.toInt())
        stopHolder.busIcon.setImageDrawable(DrawableLoader.getDrawable(ctx, Stop.getVehicleIcon(stop.vehicleType)))
        // Click listeners are set again on every bind, so a recycled holder reports the stop it
        // now shows, not an earlier one.
        stopHolder.layoutMain.setOnClickListener { view -> onStopClick(stop, view) }
        stopHolder.showMoreButton.setOnClickListener { view -> onShowMoreClick(stop, view) }

        // Three cases for row 0: times not fetched and no fetch yet means hide and fetch; fetched
        // but empty means hide; otherwise draw one or two times.
        if (position == 0) {
            if (stopTimes == null && !loading) {
                stopHolder.timesLayout.visibility = View.GONE
                // in background, recupero gli orari della prima fermata
                Thread {
                    // Any error in the request is caught, so the app keeps running and row 0
                    // simply keeps no times.
                    try {
                        fetchStopTimes(stop)
                    } catch (e: Exception) {
                        // the times stay hidden
                    }
                }.start()
            } else if (stopTimes.isNullOrEmpty()) {
                // se non ci sono orari, nascondo il template
                stopHolder.timesLayout.visibility = View.GONE
            } else {
                // This branch runs only when stopTimes is non-null and non-empty, so times[0]
                // exists.
                val times: ArrayList<StopTime2> = stopTimes!!
                val firstTime: StopTime2 = times[0]
                stopHolder.firstTimeSlot.visibility = View.VISIBLE
                stopHolder.timesLayout.visibility = View.VISIBLE

                // I due layout sono differenti da un punto di vista di elementi
                val arrivalDate: String
                val timeView: View
                if (simpleTimeLayout) {
                    timeView = LayoutInflater.from(ctx).inflate(R.layout.layout_time_list_item, null)
                    arrivalDate = ArrivalTextFormatter.format(ctx, firstTime.trip?.route)
                } else {
                    timeView = LayoutInflater.from(ctx).inflate(R.layout.layout_multivendor_time_list_item, null)
                    val agencyView = timeView.findViewById<AppCompatTextView>(R.id.tv_agency_name)
                    agencyView.text = firstTime.trip?.route?.agency?.name
                    // The icon is set only when iv_bus is an AppCompatImageView; any other view
                    // type is left alone.
                    val tempView: View? = timeView.findViewById(R.id.iv_bus)
                    var iconView:AppCompatImageView?=null
                    if (tempView is AppCompatImageView) iconView = tempView
                    iconView?.setImageDrawable(DrawableLoader.getDrawable(ctx, Route.getIconRes(firstTime.trip?.route?.type)))
                    arrivalDate = ArrivalTextFormatter.format(ctx, firstTime.trip?.route)
                }
                // Starts the time text with no left drawable. Only an imprecise realtime arrival
                // adds the realtime icon below.
                timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                timeView.findViewById<AppCompatTextView>(R.id.tv_route).text = arrivalDate
                timeView.findViewById<AppCompatTextView>(R.id.tv_headsign).text = firstTime.trip?.headsign
                // The accessibility text joins the formatted "directed towards" string and the
                // headsign, for example "<string> Centro". A null headsign becomes the text
                // "null".
                timeView.findViewById<AppCompatTextView>(R.id.tv_headsign).contentDescription = ctx.getString(R.string.directed_towards_accessible, arrivalDate) + " " + firstTime.trip?.headsign
                val color = ColorResolver.parseColor(ctx, firstTime.trip?.route?.color)
                // Tints the route badge background with a lightened form of the route colour.
                timeView.findViewById<ConstraintLayout>(R.id.layout_route).background.colorFilter = ColorUtils.createColorFilter(color, ColorMode.LIGHTEN)
                val textColor = ColorResolver.parseColor(ctx, "", R.color.red)
                timeView.findViewById<AppCompatTextView>(R.id.tv_agency_name)?.setTextColor(textColor)

                // A realtime arrival is preferred over the scheduled one; a null time becomes an
                // empty string.
                var time = if (firstTime.hasRealtimeArrival()) firstTime.realtimeArrival else firstTime.arrivalTime
                if (time == null) time = ""
                // An eight-character time such as "14:05:00" loses its seconds and becomes
                // "14:05". Other lengths are shown as they are.
                if (time.length == 8) time = time.substring(0, time.length - 3)
                // A precise realtime time gets the real_time_prefix text; an imprecise one gets
                // the realtime icon. Both are drawn bold in red.
                if (firstTime.hasRealtimeArrival()) {
                    if (firstTime.isPrecise()) {
                        time = ctx.getString(R.string.real_time_prefix, time)
                    } else {
                        timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.setCompoundDrawablesWithIntrinsicBounds(DrawableLoader.getDrawable(ctx, R.drawable.ic_rt_13dp), null, null, null)
                    }
                    timeView.findViewById<AppCompatTextView>(R.id.tv_advice)?.visibility = View.VISIBLE
                    // The advice view is shown for every realtime arrival, but its text is
                    // replaced only when advice is non-empty. Otherwise it keeps the layout's own
                    // text.
                    if (!firstTime.advice.isNullOrEmpty()) {
                        timeView.findViewById<AppCompatTextView>(R.id.tv_advice)?.text = firstTime.advice
                    }
                    timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.setTextColor(ColorLoader.getColor(ctx, R.color.red))
                    timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.typeface = Typeface.DEFAULT_BOLD
                } else {
                    timeView.findViewById<AppCompatTextView>(R.id.tv_advice)?.visibility = View.GONE
                    // Scheduled times hide the advice and use a plain typeface, which resets any
                    // realtime styling.
                    timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.setTextColor(Color.parseColor("#de000000"))
                    timeView.findViewById<AppCompatTextView>(R.id.tv_time)?.typeface = Typeface.DEFAULT
                }
                timeView.findViewById<AppCompatTextView>(R.id.tv_time).text = time
                // Views are added to the slot on every bind of row 0, after the earlier ones are
                // removed, so a refresh or recycle leaves a single child in the FrameLayout.
                stopHolder.firstTimeSlot.removeAllViews()
                stopHolder.firstTimeSlot.addView(timeView)
                // The listener goes on the inflated child, so a tap on the slot outside it does
                // not report the time.
                timeView.setOnClickListener { view -> onFirstTimeClick(stop, firstTime, view) }

                // The second slot is filled only when at least two times exist; any further times
                // are never drawn.
                if (times.size > 1) {
                    stopHolder.secondTimeSlot.visibility = View.VISIBLE
                    val secondTime = times[1]

                    // Builds the second slot in the same steps as the first, using times[1] in
                    // place of times[0].
                    var arrivalDate2: String
                    val timeView2 = if (simpleTimeLayout) {
                        arrivalDate2 = ArrivalTextFormatter.format(ctx, secondTime.trip?.route)
                        LayoutInflater.from(ctx).inflate(R.layout.layout_time_list_item, null)
                    } else {
                        arrivalDate2 = ArrivalTextFormatter.format(ctx, secondTime.trip?.route)
                        val inflated = LayoutInflater.from(ctx).inflate(R.layout.layout_multivendor_time_list_item, null)
                        val agencyView = inflated.findViewById<View?>(R.id.tv_agency_name)
                        val textView = agencyView as AppCompatTextView
                        textView.text = secondTime.trip?.route?.agency?.name
                        val iconTmp = inflated.findViewById<View?>(R.id.iv_bus)
                        var icon2: AppCompatImageView? = null
                        if (iconTmp is AppCompatImageView) icon2 = iconTmp
                        icon2?.setImageDrawable(DrawableLoader.getDrawable(ctx, Route.getIconRes(secondTime.trip?.route?.type)))
                        inflated
                    }

                    // rimozione icona real time
                    timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                    timeView2.findViewById<AppCompatTextView>(R.id.tv_route).text = arrivalDate2
                    timeView2.findViewById<AppCompatTextView>(R.id.tv_headsign).text = secondTime.trip?.headsign
                    timeView2.findViewById<AppCompatTextView>(R.id.tv_headsign).contentDescription = ctx.getString(R.string.directed_towards_accessible, arrivalDate2) + " " + secondTime.trip?.headsign
                    var time2 = if (secondTime.hasRealtimeArrival()) secondTime.realtimeArrival else secondTime.arrivalTime
                    if (time2 == null) time2 = ""
                    // Same trimming as for the first time: "09:30:00" becomes "09:30".
                    if (time2.length == 8) time2 = time2.substring(0, time2.length - 3)
                    if (secondTime.hasRealtimeArrival()) {
                        if (secondTime.isPrecise()) {
                            time2 = ctx.getString(R.string.real_time_prefix, time2)
                        } else {
                            timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.setCompoundDrawablesWithIntrinsicBounds(DrawableLoader.getDrawable(ctx, R.drawable.ic_rt_13dp), null, null, null)
                        }
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_advice)?.visibility = View.VISIBLE
                        if (!secondTime.advice.isNullOrEmpty()) {
                            timeView2.findViewById<AppCompatTextView>(R.id.tv_advice)?.text = secondTime.advice
                        }
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.setTextColor(ColorLoader.getColor(ctx, R.color.red))
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.typeface = Typeface.DEFAULT_BOLD
                    } else {
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_advice)?.visibility = View.GONE
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.setTextColor(Color.parseColor("#de000000"))
                        timeView2.findViewById<AppCompatTextView>(R.id.tv_time)?.typeface = Typeface.DEFAULT
                    }
                    timeView2.findViewById<AppCompatTextView>(R.id.tv_time).text = time2
                    val color2 = ColorResolver.parseColor(ctx, secondTime.trip?.route?.color)
                    timeView2.findViewById<ConstraintLayout>(R.id.layout_route).background.colorFilter = ColorUtils.createColorFilter(color2, ColorMode.LIGHTEN)
                    val textColor2 = ColorResolver.parseColor(ctx, "", R.color.red)
                    timeView2.findViewById<AppCompatTextView>(R.id.tv_agency_name)?.setTextColor(textColor2)
                    // Clearing first keeps one child in the slot, as with the first slot.
                    stopHolder.secondTimeSlot.removeAllViews()
                    stopHolder.secondTimeSlot.addView(timeView2)
                    timeView2.setOnClickListener { view -> onSecondTimeClick(stop, secondTime, view) }
                } else {
                    // With exactly one time, the second slot is hidden so a recycled holder shows
                    // no old departure.
                    stopHolder.secondTimeSlot.visibility = View.GONE
                }
            }
        } else {
            // Rows other than 0 always hide their times. This is needed because a holder recycled
            // from row 0 may still hold visible time views.
            stopHolder.timesLayout.visibility = View.GONE
        }
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates against the parent without attaching, so the RecyclerView adds the row itself.
        return StopViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_near_stop_list_item, parent, false))
    }

    private fun refreshFirstItem() {
        // Only row 0 shows times, so only it is rebound once they arrive.
        notifyItemChanged(0)
    }

    /**
     * Stores the given list reference as it is and does not notify the adapter. A caller must
     * trigger a redraw itself, as fetchStopTimes does through refreshFirstItem.
     */
    fun setStopTimes(stopTimes: ArrayList<StopTime2>?) {
        this.stopTimes = stopTimes
    }

}
