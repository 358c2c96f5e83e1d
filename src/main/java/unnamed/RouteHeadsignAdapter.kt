/*
 * Binds a list of StopTime2 items to rows that show the route's long name followed by the trip
 * headsign, and passes the item of a tapped row to an optional HeadsignClickListener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

internal class RouteHeadsignAdapter (
    private val stopTimes: List<StopTime2>,
    private val ctx: Context,
    private val clickListener: HeadsignClickListener?
) : RecyclerView.Adapter<RouteHeadsignAdapter.HeadsignViewHolder>() {

    interface HeadsignClickListener
    {
        fun onHeadsignClick(stopTime: StopTime2)
    }

    override fun getItemCount()= stopTimes.size

    override fun onBindViewHolder(holder: HeadsignViewHolder, position: Int) {
        val s = stopTimes[position]

        // String templates print missing parts as "null", so a stop time with no trip shows "null
        // null".
        holder.textView?.text = "${s.trip?.route?.longName} ${s.trip?.headsign}"

        // A new listener is set on every bind and captures the current item, so a recycled row
        // reports the stop time it now shows.
        holder.itemView.setOnClickListener { onStopClicked(s,it) }

    }

    private fun onStopClicked(stopTime: StopTime2,view:View)
    {
        // With no listener, taps are ignored.
        if(clickListener!=null)
        {
            clickListener.onHeadsignClick(stopTime)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeadsignViewHolder {

        val inflater = LayoutInflater.from(ctx)
        val view = inflater.inflate(R.layout.layout_simple_route_headsign, parent, false)

        return HeadsignViewHolder(view)
    }


    internal class HeadsignViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        /**
         * The safe call in onBindViewHolder skips the text when this lookup finds no view.
         */
        val textView = itemView.findViewById<AppCompatTextView>(R.id.title)
    }


}
