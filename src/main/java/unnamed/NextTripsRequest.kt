/*
 * Builds a request for the next trips on a route and headsign, optionally adding a position and a
 * service date. The reply is parsed into a NextTripsResponse that also carries the HTTP status.
 */
package unnamed

import android.content.Context
import android.location.Location
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.NextTripsResponse
import it.fenvivo.generic.utils.GsonWrapper

class NextTripsRequest(
    ctx: Context,
    routeId: String,
    headsign: String,
    location: Location?,
    serviceDate: String?
) : ApiRequest(ApiEndpoints3.nextTrips, 1, ctx) {
    override fun handleResponse(response: okhttp3.Response?): Response {
        try {
            // readBody yields the status and the raw body. A null response fails the !! check and,
            // like any read or parse error, ends in Response(false).
            val result: Pair<Int, String?> = readBody(response!!, "GW0960")
            val httpStatus: Int = result.first
            val body: String? = result.second
            val parsedResponse: Response = GsonWrapper.getOrCreateGson().fromJson(body, NextTripsResponse::class.java)
            (parsedResponse as NextTripsResponse).setStatusCode(httpStatus)
            return parsedResponse
        } catch (e: Exception) {
            Logger.logException(e)
            return Response(false)
        }
    }

    override fun getTaskTag(): String
        = "GW0960"

    override val contentType: String
        get() = "text/plain; charset=utf-8"


    init {
        putString("route_id", routeId)
        putString("headsign", headsign)
        // lat and lon are sent together, and only when a location is known.
        if (location != null) {
            putNumber("lat", location.getLatitude())
            putNumber("lon", location.getLongitude())
        }
        // An empty serviceDate is left out, the same as a null one.
        if (serviceDate != null && serviceDate.length > 0) {
            putString("service_date", serviceDate)
        }
    }

    companion object
}
