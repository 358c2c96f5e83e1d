package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TeseoPlacesResponse
import java.util.Locale
import org.xms.g.maps.model.LatLngBounds

class PlacesSearchRequest(ctx: Context, searchText: String, moreResults: Boolean ): ApiRequest2(InfomobileEndpoints.placesSearchUrl(), 1, ctx) {

    init {
        this.addParam("search", searchText)
        val bounds: LatLngBounds = GeoUtils.searchBounds()
        // Locale.ENGLISH keeps "." as the decimal separator, so the comma only separates the two
        // numbers. %f gives six decimals: 45.5 becomes "45.500000", not "45,500000".
        this.addParam("ne_bound", String.format(Locale.ENGLISH, "%f,%f", bounds.f().d(), bounds.f().e()))
        this.addParam("sw_bound", String.format(Locale.ENGLISH, "%f,%f", bounds.g().d(), bounds.g().e()))
        // Sent as the capitalised strings "True" and "False".
        this.addParam("more_results", if (moreResults) "True" else "False")
    }


    companion object

    override fun contentType(): String {
        return "application/json; charset=utf-8"
    }

    override fun requestKey(): String {
        return "zel5P"
    }

    /**
     * Parsed under the same key that requestKey returns.
     */
    override fun parseResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponseAs(
            callResponse,
            requestKey(),
            TeseoPlacesResponse::class.java
        )
    }
}
