/*
 * Requests stop times at one stop, with the stop id in the URL. Results can be narrowed by
 * optional route, headsign, service date and earliest departure time. Each filter is added only
 * when present, and the reply is parsed into SimpleStopTimesResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.SimpleStopTimesResponse

class StopTimesRequest2(
                        ctx: Context,
                        stopId: String,
                        route_id: String?,
                        headsign: String?,
                        serviceDate: Triple<Int, Int, Int>?, /* year, month, dayOfMonth */
                        departureTime: Int?  /* lower bound for departure_time */) : ApiRequest(ApiEndpoints3.getStopTimesUrl(stopId), 1, ctx)
{
    companion object {
        private const val requestCode : String = "3MM11up"
    }

    init {
        // Null and empty strings are both treated as no filter.
        if (route_id.isNullOrEmpty() == false) {
            super.putString("route_id", route_id)
        }

        if (headsign.isNullOrEmpty() == false) {
            super.putString("headsign", headsign)
        }

        if (serviceDate != null) {
            // Zero-pads each part, so year 7, month 3, day 5 becomes "0007-03-05". The month is
            // sent as given, with no 0-based adjustment.
            val dateString : String = String.format("%04d-%02d-%02d", serviceDate.first, serviceDate.second, serviceDate.third)
            super.putString("service_date", dateString)
        }

        if (departureTime != null) {
            super.putNumber("departure_time__gte", departureTime)
        }
    }

    override fun handleResponse(callResponse: okhttp3.Response?) : Response?
    {
        return parseResponse(callResponse!!, requestCode, SimpleStopTimesResponse::class.java)
    }

    override fun getTaskTag(): String
    {
        return requestCode;
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

}
