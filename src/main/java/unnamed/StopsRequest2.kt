/*
 * Builds a request for ApiEndpoints3.favouriteStops, sent as plain text, and parses its reply into
 * a StopsResponse under OPERATION_ID.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse

class StopsRequest2(ctx: Context) : ApiRequest(
    ApiEndpoints3.favouriteStops,
    1, ctx
) {
    companion object {
        /**
         * Shared by getTaskTag and handleResponse, so changing it here keeps both in step.
         */
        private val OPERATION_ID = "59WF"
    }

    override fun getTaskTag(): String {
        return OPERATION_ID
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null callResponse throws here instead of yielding a null Response.
        return parseResponse(
            callResponse!!,
            OPERATION_ID,
            StopsResponse::class.java
        )
    }
}
