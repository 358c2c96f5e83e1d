/*
 * Request to the route types endpoint that adds an agency filter, taken from the argument or else
 * from the stored settings. The reply is parsed into RouteTypesResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RouteTypesResponse

/**
 * Loads the route types (bus, tram, ...) of an agency; without an agency id the stored one is used.
 */
class RouteTypesTask(ctx: Context, agencyId: String?) : ApiRequest(ApiEndpoints3.routeTypes, 1, ctx) {

    init {
        // Null and empty both count as missing, so passing "" falls back to the stored agency id.
        if (!agencyId.isNullOrEmpty()) {
            putString("agency__agency_id", agencyId)
        } else {
            val savedAgencyId = AppStorage.getInstance().agencyId
            // When no agency is stored either, the agency__agency_id parameter is left out
            // entirely.
            if (savedAgencyId.isNotEmpty()) {
                putString("agency__agency_id", savedAgencyId)
            }
        }
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, TAG, RouteTypesResponse::class.java)
    }

    override fun getTaskTag() = TAG

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    companion object {
        const val TAG = "6CKeEe"
    }
}
