package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Uses the default base URL with 10 as the second constructor argument.
 */
class ServiceRequest(ctx: Context) : ApiRequest2(ApiEndpoints2.defaultUrl, 10, ctx) {

    companion object

    override fun getName(): String {
        return "kTa"
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        // Passes the same tag returned by getName, so both must be changed together.
        return parseResponse(callResponse, "kTa")
    }
}
