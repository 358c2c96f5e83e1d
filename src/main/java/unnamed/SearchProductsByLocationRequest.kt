/*
 * Builds a product search between two map points. The constructor writes each filter into the
 * request parameters through putString, and the reply is parsed into
 * SearchProductsByLocationResponse. Points and bounds are sent as "latitude,longitude" text, and
 * optional values are left out when they are null or empty.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.SearchProductsByLocationResponse
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds

class SearchProductsByLocationRequest(
                                      ctx: Context,
                                      from: LatLng,
                                      to: LatLng,
                                      fromBounds : LatLngBounds?,
                                      toBounds : LatLngBounds?,
                                      filterAgencyId : String? = null,
                                      agencyGroup: String? = null) : ApiRequest(ApiEndpoints2.productsSearchByLocationUrl, 1, ctx)
{

    companion object {
        private const val requestCode : String = "TMX13z"
    }

    init {
        // Uses Double.toString, so a point at 45.5, 9.2 becomes "45.5,9.2".
        super.putString("from_place", from.latitude.toString()+","+from.longitude.toString())

        super.putString("to_place", to.latitude.toString()+","+to.longitude.toString())

        // A box is sent as its north-east and south-west corners, each as its own parameter.
        if(fromBounds != null) {
            super.putString("from_ne_bound",fromBounds.northeast.latitude.toString() + "," + fromBounds.northeast.longitude.toString())
            super.putString("from_sw_bound",fromBounds.southwest.latitude.toString() + "," + fromBounds.southwest.longitude.toString())
        }

        if(toBounds != null) {
            super.putString("to_ne_bound",toBounds.northeast.latitude.toString() + "," + toBounds.northeast.longitude.toString())
            super.putString("to_sw_bound",toBounds.southwest.latitude.toString() + "," + toBounds.southwest.longitude.toString())
        }

        // Empty strings count as absent, so no filter_agency_id key is sent.
        if(filterAgencyId.isNullOrEmpty() == false) {
            super.putString("filter_agency_id",filterAgencyId)
        }

        if(agencyGroup.isNullOrEmpty() == false) {
            super.putString("agency_group",agencyGroup)
        }
        else {
            // fall back to the stored agency group
            val _agencyGroup = AppStorage.getInstance().agencyGroup
            // If both the argument and the stored group are empty, agency_group is left out.
            if(_agencyGroup.isNotEmpty()) {
                super.putString("agency_group",_agencyGroup)
            }
        }
    }

    override fun getTaskTag(): String
    {
        return requestCode;
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?) : Response?
    {
        return parseResponse(callResponse!!, requestCode, SearchProductsByLocationResponse::class.java)
    }

}
