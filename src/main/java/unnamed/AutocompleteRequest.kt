/*
 * Collects search inputs through setters and converts them on demand into a Google Places request
 * or a Huawei site search request, so callers fill one object whichever service runs. An input
 * that was never set is left out of both requests.
 */
package unnamed

import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.huawei.hms.site.api.model.Coordinate
import com.huawei.hms.site.api.model.CoordinateBounds
import com.huawei.hms.site.api.model.QuerySuggestionRequest
import org.xms.g.maps.model.LatLng

/** A typed place search for PlacesClient.findAutocomplete: query, country, the user's position and the app's search area. */
class AutocompleteRequest {
    private var query: String? = null
    private var countryCode: String? = null
    private var location: LatLng? = null
    private var storage: AppStorage? = null

    fun setQuery(query: String) {
        this.query = query
    }

    fun setCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    /** Results near this point come first; null when the position is unknown. */
    fun setLocation(location: LatLng?) {
        this.location = location
    }

    /** The app settings; their places bounds limit the search area. */
    fun setPreferences(storage: AppStorage) {
        this.storage = storage
    }

    /** The request in Google Places' terms (a builder; PlacesClient builds it). */
    fun getGms(): FindAutocompletePredictionsRequest.Builder {
        val builder = FindAutocompletePredictionsRequest.builder()
        query?.let { builder.setQuery(it) }
        countryCode?.let { builder.setCountries(it) }
        // The xms LatLng is copied field by field into a Google Maps LatLng, the type this builder
        // takes.
        location?.let { builder.setOrigin(com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude)) }
        // Only whether settings were given matters here: the bias area always comes from
        // GeoUtils.createSardiniaBounds, not from the settings object.
        if (storage != null) builder.setLocationBias(GeoUtils.createSardiniaBounds())
        return builder
    }

    /** The request in Huawei site search's terms. */
    fun getHms(): QuerySuggestionRequest {
        val request = QuerySuggestionRequest()
        query?.let { request.query = it }
        countryCode?.let { request.countryCode = it }
        // The Huawei request takes its own Coordinate type, built from the same latitude and
        // longitude.
        location?.let { request.location = Coordinate(it.latitude, it.longitude) }
        if (storage != null) {
            // Same rule as getGms: when settings are present, the area comes from
            // GeoUtils.parseSardiniaBounds, with its northeast and southwest corners copied into
            // Huawei coordinates in that order.
            val bounds = GeoUtils.parseSardiniaBounds()
            request.bounds = CoordinateBounds(
                Coordinate(bounds.northeast.latitude, bounds.northeast.longitude),
                Coordinate(bounds.southwest.latitude, bounds.southwest.longitude)
            )
        }
        return request
    }
}
