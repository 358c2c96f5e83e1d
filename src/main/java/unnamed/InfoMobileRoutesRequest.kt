/*
 * Builds a paged routes request and parses its reply. The constructor fills the query parameters,
 * and handleResponse turns the raw OkHttp response into a RoutesResponse carrying the HTTP status,
 * or into a failed Response.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse
import it.fenvivo.generic.utils.GsonWrapper

class InfoMobileRoutesRequest(ctx: Context, pageNumber: Int, agencyId: String?) : ApiRequest(ApiEndpoints3.routes, 1, ctx) {

    override fun getTaskTag(): String
        = tagValue

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    init {

        putNumber("page", pageNumber)
        if (agencyId != null && agencyId.isNotEmpty()) {
            putString("agency__agency_id", agencyId)

        } else {
            // With no agency passed in, the agency stored in AppStorage is used instead; if that
            // is empty too, no agency filter is sent at all.
            val system = AppStorage.getInstance().agencyId
            if (system.isNotEmpty()) {
                putString("agency__agency_id", system)
            }
        }
        putNumber("page_size", 10000)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        var response = Response(false)
        try {
            val (intVal, readBody) = readBody(callResponse!!, tagValue)

            response = GsonWrapper.getOrCreateGson().fromJson(readBody, RoutesResponse::class.java)
            response.setStatusCode(intVal)
        } catch (e: Exception) {
            Logger.logException(e)
            response = Response(false)
        }

        return response
    }

    companion object {

        val defaultTag = "186vyr1"
        private val tagValue = defaultTag
    }
}
