/*
 * Builds one Place from whichever response holds data. A Google place wins when present; otherwise
 * the Huawei site is read. Each point and viewport is copied into the xms LatLng and LatLngBounds
 * types.
 */
package unnamed

import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.huawei.hms.site.api.model.DetailSearchResponse
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds

/** A fetched place, from Google Places (gms) or Huawei site search (hms), in the app's map types. */
class PlaceResult(gms: FetchPlaceResponse?, hms: DetailSearchResponse?) {

    /** Position, viewport and address of the place; each null when the service gave none. */
    class Place(val latLng: LatLng?, val viewport: LatLngBounds?, val address: String?)

    val place: Place

    init {
        val gPlace = gms?.place
        val site = hms?.site
        // If both responses are null, or the Google one has no place and the Huawei one no site,
        // all three fields come out null.
        place = if (gPlace != null) {
            Place(
                gPlace.location?.let { LatLng(it.latitude, it.longitude) },
                gPlace.viewport?.let {
                    // The bounds are built southwest first and northeast second, in the order
                    // LatLngBounds takes its corners.
                    LatLngBounds(LatLng(it.southwest.latitude, it.southwest.longitude), LatLng(it.northeast.latitude, it.northeast.longitude))
                },
                gPlace.formattedAddress
            )
        } else {
            Place(
                site?.location?.let { LatLng(it.lat, it.lng) },
                site?.viewport?.let {
                    LatLngBounds(LatLng(it.southwest.lat, it.southwest.lng), LatLng(it.northeast.lat, it.northeast.lng))
                },
                site?.formatAddress
            )
        }
    }
}
