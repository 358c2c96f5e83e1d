/*
 * Supplies the content rows to LoadingFooterAdapter: the record count, holder creation, and
 * binding of each record's date, distance and points.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

/** Rows of the user's tracked travel records (date, distance, points earned), with the paging footer. */
class TravelRecordAdapter(private val records: ArrayList<TripRecord>, ctx: Context) : LoadingFooterAdapter(ctx) {

    /**
     * Finds the three text views once per holder; if the layout lacks any of these ids, creating
     * the holder throws.
     */
    class TravelRecordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateText: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.dateText)!!
        val distanceText: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.distanceText)!!
        val pointsText: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.pointsText)!!
    }

    override fun getContentCount(): Int = records.size

    override fun createContentViewHolder(aParent: ViewGroup, aViewType: Int): RecyclerView.ViewHolder {
        return TravelRecordViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_travel_record_list_item, aParent, false))
    }

    override fun bindContentViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        val record = records[index]
        // The cast holds because createContentViewHolder only ever makes this holder type.
        holder as TravelRecordViewHolder
        // When formatDate returns null, the row shows empty text.
        holder.dateText.text = DateUtils.formatDate(record.parsedDate, "dd/MM/yyyy HH:mm") ?: ""
        // A missing distance counts as 0. toInt truncates, so 1234.9 becomes 1234 before
        // formatting.
        holder.distanceText.text = ArrivalTextFormatter.formatDistance((record.travelDistance ?: 0.0).toInt(), context)
        // Points are truncated the same way, so 12.7 shows as 12; missing points show as 0.
        holder.pointsText.text = context.getString(R.string.travel_record_points, (record.pointsEarned ?: 0.0).toInt())
    }
}
