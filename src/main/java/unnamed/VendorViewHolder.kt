/*
 * Holds one vendor row for a RecyclerView, finding the logo image and name text once when created
 * so binding code can set them directly.
 */
package unnamed

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

class VendorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val logoView: AppCompatImageView = itemView.findViewById(R.id.iv_vendor_logo)
    val nameView: AppCompatTextView = itemView.findViewById(R.id.tv_vendor_name)
}
