package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse

class ProductsRequest : ApiRequest2 {
    /**
     * An explicit agencyGroup wins; when it is null or empty the stored group is sent instead, and
     * the key is omitted if both are empty.
     */
    constructor(ctx: Context, agencyGroup: String? = null, agencyId: String? = null) :
            super(ApiEndpoints2.baseUrl, 1, ctx) {
        if (null != agencyId) {
            putString("vendor_agency_id", agencyId)
        }
        // These flags are sent on every request, whatever the agency arguments.
        putBoolean("needs_trip_info", false)
        putBoolean("app_list", true)
        if (!agencyGroup.isNullOrEmpty()) putString("agency_group", agencyGroup)
        else {
            val group = AppStorage.getInstance().agencyGroup
            if (group.isNotEmpty()) putString("agency_group", group)
        }
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        return this.parseBody(callResponse, requestKey, ProductsResponse::class.java)
    }

    /**
     * Passed to parseBody together with the response, so each request type reads its body with its
     * own key.
     */
    override fun getRequestKey(): String {
        return "O6x7"
    }

    override fun getContentType(): String {
        return "text/plain; charset=utf-8"
    }

    companion object
}
