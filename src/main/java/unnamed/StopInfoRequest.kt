package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * The 10 is passed unchanged to ApiRequest together with the stop detail URL.
 */
class StopInfoRequest(stopId: String, ctx: Context) : ApiRequest(ApiEndpoints.stopDetailUrl(stopId), 10, ctx) {

    companion object

    /**
     * The key passed to the parser matches getRequestKey, so the response is tied to this request.
     */
    override fun parseResponse(callResponse: okhttp3.Response) = parseAs(callResponse, "d3KLUQx", Response::class.java)

    override fun getRequestKey() = "d3KLUQx"

    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }
}
