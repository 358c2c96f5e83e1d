/*
 * Defines the API call for real-time updates of one trip, with the URL taken from ApiEndpoints3,
 * and parses the JSON reply into RealTimeUpdatesResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RealTimeUpdatesResponse

class RealTimeUpdatesRequest(trip: String, ctx: Context) : ApiRequest(
    ApiEndpoints3.getRealtimeUpdatesUrl(trip),
    1,
    ctx) {

    companion object {

        private const val TASK = "a1Iw7X"
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null reply throws here. TASK labels the parse the same way getTaskTag does.
        return parseResponse(callResponse!!, TASK, RealTimeUpdatesResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"
}
