/*
 * Builds an ApiRequest for the URL ApiEndpoints3 gives for routeId, with a JSON content type, and
 * parses replies as RoutesResponse under TASK_TAG.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse

class RoutesRequest(ctx: Context, routeId: Long) : ApiRequest(ApiEndpoints3.getRouteTypeRoutesUrl(routeId), 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null callResponse throws here rather than giving a null Response.
        return parseResponse(callResponse!!, TASK_TAG, RoutesResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK_TAG
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {

        const val TASK_TAG = "i2W0r1"

    }

}
