package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * The 10 (POST) is passed unchanged to ApiRequest together with the stop's remove-favourite URL.
 */
class StopInfoRequest(stopId: String, ctx: Context) : ApiRequest(ApiEndpoints3.getRemoveFavouriteUrl(stopId), 10, ctx) {

    companion object {}

    /**
     * The key passed to the parser matches getTaskTag, so the response is tied to this request.
     */
    override fun handleResponse(callResponse: okhttp3.Response?) = parseResponse(callResponse!!, "d3KLUQx", Response::class.java)

    override fun getTaskTag() = "d3KLUQx"

    override val contentType: String
        get() = "application/json; charset=utf-8"
}
