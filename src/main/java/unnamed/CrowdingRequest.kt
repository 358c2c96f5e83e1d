/*
 * Sends a JSON request to the itineraries endpoint and parses the reply into a
 * TripsFroCrowdingResponse, under the same code that getTaskTag returns.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TripsFroCrowdingResponse

/**
 * Request code "afo5" is shared by getTaskTag and handleResponse.
 */
class CrowdingRequest(ctx: Context) :
    ApiRequest(
        ApiEndpoints3.itineraries,
        1, ctx
    ) {

    override val contentType: String get() {
        return HttpConstants.ContentTypes.Json.get()
    }

    override fun getTaskTag(): String {
        return "afo5"
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Throws if callResponse is null, because of the non-null assertion.
        return parseResponse(callResponse!!, "afo5", TripsFroCrowdingResponse::class.java)
    }

    companion object
}
