/*
 * Shows a list of stops, each row with the stop's name and an icon chosen from its vehicle type,
 * and reports taps to an optional listener. The adapter reads savedStops directly, so changes to
 * that list show only after the owner notifies the adapter.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop

class NearStopListAdapter(
    private val ctx: Context,
    private val savedStops: ArrayList<Stop>,
    private val listener: OnStopClickListener?
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), RemovableAdapter {

    class NearStopViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleView: AppCompatTextView? = view.findViewById(R.id.row_title_tv)
        val subtitleView: AppCompatTextView? = view.findViewById(R.id.row_subtitle_tv)
        val rootView: View? = view.findViewById<ConstraintLayout>(R.id.row_root_view)
        val iconView: AppCompatImageView? = view.findViewById(R.id.row_icon_iv)
    }


    override fun getItemCount(): Int = savedStops.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Returns without binding when the position is past the end of the list, which leaves the
        // row's old contents in place.
        val stop = savedStops.getOrNull(position) ?: return
        // The cast holds because onCreateViewHolder only creates NearStopViewHolder.
        with(holder as NearStopViewHolder) {
            titleView?.text = stop.name
            subtitleView?.setVisibility(View.GONE)
            iconView?.setImageDrawable(DrawableLoader.getDrawable(ctx, Stop.getVehicleIcon(stop.vehicleType)))
            // The click handler captures this row's stop, and a recycled view gets a new handler
            // on each bind.
            rootView?.setOnClickListener {
                listener?.onStopClicked(stop)
            }
        }
    }

    override fun removeItem(position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(ctx).inflate(R.layout.layout_near_stop_list_item, parent, false)
        return NearStopViewHolder(view)
    }

    interface OnStopClickListener {
        fun onStopClicked(stop: Stop)
    }

    companion object
}
