/*
 * Fetches the details of one place from the URL that ApiEndpoints3 builds from placeId, and parses
 * the reply into a TeseoPlaceResponse.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TeseoPlaceResponse

class PlaceDetailRequest(ctx: Context, placeId: String) :
    ApiRequest(ApiEndpoints3.getPlaceDetailUrl(placeId), 1, ctx) {
    override fun getTaskTag(): String {
        return "IWl"
    }

    /**
     * Throws a NullPointerException if callResponse is null. The tag from getTaskTag goes to
     * parseResponse along with the body.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(
            callResponse!!,
            getTaskTag(),
            TeseoPlaceResponse::class.java
        )
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {

    }
}
