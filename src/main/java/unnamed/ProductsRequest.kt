/*
 * Builds the products request for ApiEndpoints2.productsUrl, filling its parameters in the
 * constructor and parsing the reply into a ProductsResponse with this request's key.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse

class ProductsRequest : ApiRequest {
    constructor(ctx: Context, agencyGroup: String? = null, agencyId: String? = null) :
            super(ApiEndpoints2.productsUrl, 1, ctx) {
        // vendor_agency_id is sent only when an id is given; an empty string still counts as
        // given.
        if (null != agencyId) {
            putString("vendor_agency_id", agencyId)
        }
        putBoolean("needs_trip_info", false)
        putBoolean("app_list", true)
        // An agency_group from the caller wins; if it is null or empty the stored AppStorage group
        // is used, and if that is empty too the key is left out.
        if (!agencyGroup.isNullOrEmpty()) putString("agency_group", agencyGroup)
        else {
            val group = AppStorage.getInstance().agencyGroup
            if (group.isNotEmpty()) putString("agency_group", group)
        }
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, getTaskTag(), ProductsResponse::class.java)
    }

    /**
     * Passed to parseResponse together with the response, so each request type reads its body with
     * its own key.
     */
    override fun getTaskTag(): String {
        return "O6x7"
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    companion object
}
