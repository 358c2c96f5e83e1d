/*
 * Renders the popup shown above a map marker. buildInfoView supplies the whole window, while
 * getInfoContents supplies nothing. Each build inflates a fresh layout and fills the title and
 * snippet from the marker. It then picks the icon from the marker's tag object, so one adapter
 * serves both transit stops and generic geo points.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop

internal class MarkerInfoWindowAdapter(private val context: Context) : MapController.InfoWindowProvider {
    override fun getInfoContents(marker: MapMarker?): View? {
        return null
    }

    override fun buildInfoView(marker: MapMarker?): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_info_window, null)
        val title = marker?.title
        // Null and empty text are treated alike: the row is set to GONE so it takes no space,
        // instead of showing a blank line.
        if (title != null && title.isNotEmpty()) {
            view.findViewById<AppCompatTextView>(R.id.title).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.title).text = title
        } else {
            view.findViewById<AppCompatTextView>(R.id.title).visibility = View.GONE
        }
        val snippet = marker?.snippet
        if (snippet != null && snippet.isNotEmpty()) {
            view.findViewById<AppCompatTextView>(R.id.snippet).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.snippet).text = snippet
        } else {
            view.findViewById<AppCompatTextView>(R.id.snippet).visibility = View.GONE
        }
        val marker1 = marker?.tag
        // The tag decides the icon. A Stop shows its vehicle-type icon only when it has
        // accessibility data and an icon exists for its type. A GeoPoint shows its own icon
        // resource when it has a name, and is hidden when it has none. Any other tag, or no tag,
        // hides the icon.
        if (marker1 is Stop) {
            if (marker1.accessibility != null && Stop.getVehicleIcon(marker1.vehicleType) != null) {
                view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.VISIBLE
                view.findViewById<AppCompatImageView>(R.id.icon).setImageResource(Stop.getVehicleIcon(marker1.vehicleType))
            } else {
                view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.GONE
            }
        } else if (marker1 is GeoPoint) {
            if (marker1.name != null) {
                val icon = marker1.iconResource
                if (icon != null) {
                    view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.VISIBLE
                    view.findViewById<AppCompatImageView>(R.id.icon).setImageResource(icon)
                }
            } else {
                view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.GONE
            }
        } else {
            view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.GONE
        }
        return view
    }
}
