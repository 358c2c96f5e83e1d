package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Posts (method 10) to the greenapes disconnect URL.
 */
class ServiceRequest(ctx: Context) : ApiRequest(ApiEndpoints2.greenapesDisconnectUrl, 10, ctx) {

    companion object {}

    override fun getTaskTag(): String {
        return "kTa"
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Passes the same tag returned by getTaskTag, so both must be changed together.
        return parseResponse(callResponse!!, "kTa")
    }
}
