/*
 * Builds an ApiRequest aimed at one itinerary's detail URL, sent as form content, whose result is
 * only the HTTP success flag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

internal class ItineraryDeleteRequest(ctx: Context, itineraryIdToDelete: String) : ApiRequest(ApiEndpoints3.getItineraryDetailUrl(itineraryIdToDelete), 80, ctx) {

    override fun getTaskTag(): String {
        return "S15O"
    }

    override val contentType: String get() {
        return AppConstants.Companion.EndpointPaths.formType
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        // No body is parsed, and a null callResponse throws.
        return Response(callResponse!!.isSuccessful)
    }
}
