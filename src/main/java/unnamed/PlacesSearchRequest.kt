/*
 * Builds a places search request for ApiEndpoints3.places. It sends the search text, a bounding
 * box from GeoUtils.parseSardiniaBounds and a more-results flag as string parameters, and parses
 * the reply as TeseoPlacesResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TeseoPlacesResponse
import java.util.Locale
import org.xms.g.maps.model.LatLngBounds

class PlacesSearchRequest(ctx: Context, searchText: String, moreResults: Boolean ): ApiRequest(ApiEndpoints3.places, 1, ctx) {

    init {
        this.putString("search", searchText)
        val bounds: LatLngBounds = GeoUtils.parseSardiniaBounds()
        // Locale.ENGLISH keeps a dot as the decimal separator. Each corner is "lat,lng" with six
        // decimals, so 1.5 and 2.25 give "1.500000,2.250000".
        this.putString("ne_bound", String.format(Locale.ENGLISH, "%f,%f", bounds.getNortheast().getLatitude(), bounds.getNortheast().getLongitude()))
        this.putString("sw_bound", String.format(Locale.ENGLISH, "%f,%f", bounds.getSouthwest().getLatitude(), bounds.getSouthwest().getLongitude()))
        // The flag is sent as capitalised True or False text.
        this.putString("more_results", if (moreResults) "True" else "False")
    }


    companion object {}

    override val contentType: String
        get() = "application/json; charset=utf-8"

    override fun getTaskTag(): String {
        return "zel5P"
    }

    /**
     * Parsed under the same key that getTaskTag returns.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(
            callResponse!!,
            getTaskTag(),
            TeseoPlacesResponse::class.java
        )
    }
}
