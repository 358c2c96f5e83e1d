/*
 * Fetches the details of one route by id and parses the JSON body into a RouteResponse that
 * carries the HTTP status code. Any exception while reading or parsing, including a null call
 * response, is logged and turned into Response(false). Because of this, handleResponse always
 * returns a non-null result. The companion tag serves as the task tag.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RouteResponse
import it.fenvivo.generic.utils.GsonWrapper

class RouteRequest(ctx: Context, routeId: String) : ApiRequest(ApiEndpoints3.getRouteDetailUrl(routeId), 1, ctx) {

    override fun getTaskTag(): String {
        return tag
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        var response: Response
        try {
            val (statusCode, body) = readBody(callResponse!!, tag)
            val routeResponse = GsonWrapper.getOrCreateGson().fromJson(body, RouteResponse::class.java)
            routeResponse.setStatusCode(statusCode)
            response = routeResponse
        } catch (e: Exception) {
            Logger.logError(e)
            response = Response(false)
        }
        return response
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    companion object {
        val tag: String = "Zci"
    }
}
