/*
 * Sends the make-favourite call for one stop through ApiRequest with a JSON content type, and
 * parses the reply as the base Response, using TAG as its task tag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Marks a stop as favourite on the server (POST to the stop's make-favourite URL).
 */
class AddFavouriteRequest(stopId: String, ctx: Context) : ApiRequest(ApiEndpoints3.getMakeFavouriteUrl(stopId), 10, ctx) {

    /**
     * A null callResponse throws here instead of being parsed.
     */
    override fun handleResponse(callResponse: okhttp3.Response?) = parseResponse(callResponse!!, TAG, Response::class.java)

    override fun getTaskTag() = TAG

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {
        const val TAG = "AddFavouriteRequest"
    }
}
