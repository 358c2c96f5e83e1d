package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TripsFroCrowdingResponse

/**
 * Request code "afo5" is shared by getRequestCode and parseResponse.
 */
class CrowdingRequest(ctx: Context) :
    ApiRequest2(
        ApiEndpoints3.getCrowdingUrl(),
        1, ctx
    ) {

    override fun getContentType(): String {
        return HttpConstants.ContentTypes.Json.get()
    }

    override fun getRequestCode(): String {
        return "afo5"
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        // The body is parsed as TripsFroCrowdingResponse under the same code.
        return parseJsonResponse(callResponse, "afo5", TripsFroCrowdingResponse::class.java)
    }

    companion object
}
