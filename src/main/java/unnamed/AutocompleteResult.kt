/*
 * Maps either service's reply into one list of Prediction, so the caller reads the same fields
 * whichever service answered. A reply without a list gives null predictions, not an empty list.
 */
package unnamed

import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.huawei.hms.site.api.model.QuerySuggestionResponse
import org.xms.g.maps.model.LatLng

/** The suggestions for a typed place search, from Google Places or Huawei site search. */
class AutocompleteResult private constructor(val predictions: List<Prediction>?) {

    /** One suggestion: place id, the two text lines, the place type and (Huawei only) its position. */
    class Prediction(
        val placeId: String?,
        val primaryText: String?,
        val secondaryText: String?,
        val placeType: String?,
        val position: LatLng?
    )

    constructor(gms: FindAutocompletePredictionsResponse) : this(gms.autocompletePredictions?.map {
        /**
         * A null style asks for plain text without highlighted matches, and of the place types
         * only the first is kept.
         */
        Prediction(it.placeId, it.getPrimaryText(null).toString(), it.getSecondaryText(null).toString(), it.types?.firstOrNull(), null)
    })

    constructor(hms: QuerySuggestionResponse) : this(hms.sites?.map {
        // The Huawei site's address becomes the second line and its coordinates become the
        // position.
        Prediction(it.siteId, it.name, it.formatAddress, null, it.location?.let { c -> LatLng(c.lat, c.lng) })
    })
}
