/*
 * Lists agencies by name and lets a text filter narrow them. The filter copies the matching
 * agencies out of the full list, and the adapter then shows that copy. Tapping a row reports its
 * agency to the optional listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Agency

class VendorListAdapter(
    private val ctx: Context,
    private val agencies: List<Agency>,
    val listener: VendorSelectionListener?
): RecyclerView.Adapter<VendorListAdapter.VendorViewHolder>(), Filterable {

    /**
     * Starts as a copy of all agencies. The full agencies list is never changed, so each filter
     * run starts from it.
     */
    private var filteredAgencies: ArrayList<Agency> = ArrayList(this.agencies)

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter's worker thread. A null or empty constraint returns every agency.
             * Otherwise it keeps names containing the constraint, ignoring case, so "bus" keeps
             * "Autobus", and agencies with a null name are dropped.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()

                val filteredList = if (constraint.isNullOrEmpty()) {
                    ArrayList(agencies)
                } else {
                    ArrayList(agencies.filter {
                        it.name?.contains(constraint, ignoreCase = true) == true
                    })
                }

                results.count = filteredList.size
                results.values = filteredList
                return results
            }

            /**
             * Runs on the main thread. A null results object empties the list, and
             * notifyDataSetChanged redraws every row.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                filteredAgencies = if (results != null) {
                    results.values as ArrayList<Agency>
                } else {
                    ArrayList()
                }
                notifyDataSetChanged()
            }
        }
    }


    interface VendorSelectionListener {
        fun onAgencySelected(agency: Agency)

    }

    class VendorViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameView: AppCompatTextView = view.findViewById(R.id.tv_vendor_name)
    }

    override fun getItemCount(): Int {
        return this.filteredAgencies.size
    }

    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {
        // Reads from the filtered copy, so positions match what getItemCount reports.
        val agency = filteredAgencies[position]

        with(holder){
            nameView.setText(agency.name)
            itemView.setOnClickListener {
                listener?.onAgencySelected(agency)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.layout_vendor_list_item, parent, false)
        return VendorViewHolder(view)
    }
}
