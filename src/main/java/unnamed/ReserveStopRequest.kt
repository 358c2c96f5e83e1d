/*
 * Builds the stop reservation call to the bus reservations endpoint. The constructor fills the
 * four body fields, and the reply is parsed as a base Response under this request's task tag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Books a stop: asks the bus of the given route and headsign to stop there, with a message for the
 * driver.
 */
class ReserveStopRequest(
    ctx: Context,
    stopId: String,
    routeId: String,
    headsign: String,
    message: String
) : ApiRequest(ApiEndpoints3.busReservations, 10, ctx) {

    /**
     * The fields are put at construction, so every field of one instance is fixed before it is
     * launched.
     */
    init {
        putString("stop_id", stopId)
        putString("route_id", routeId)
        putString("headsign", headsign)
        putString("message", message)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Requires a non-null HTTP response. Only the base Response type is parsed, so no booking
        // data is read back.
        return parseResponse(callResponse!!, TAG, Response::class.java)
    }

    override fun getTaskTag() = TAG

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {
        const val TAG = "o2q"
    }
}
