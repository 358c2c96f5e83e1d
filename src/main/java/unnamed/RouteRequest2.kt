/*
 * Builds a form request for itinerary routing. It sends the itinerary id, start and end points,
 * and the departure moment split into separate date and time fields, then parses the reply into a
 * plain Response.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.base.Response

import java.util.Calendar

import org.xms.g.maps.model.LatLng

class RouteRequest2(
    itineraryId: String,
    departure: LatLng,
    destination: LatLng,
    departureTime: Calendar,
    ctx: Context
) : ApiRequest(ApiEndpoints3.itineraries, 10, ctx) {
    companion object {
        private const val OPERATION_CODE: String = "cZW8"
    }

    init {
        putString("itinerary_id", itineraryId)
        // Coordinates are sent as "lat,lon" in a single comma-joined parameter.
        putString("fromPlace", departure.getLatitude().toString() + "," + departure.getLongitude())
        putString("toPlace", destination.getLatitude().toString() + "," + destination.getLongitude())
        val year = departureTime.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so 1 is added; a MONTH value of 2 becomes "03" in the
        // date.
        val month = departureTime.get(Calendar.MONTH) + 1
        val day = departureTime.get(Calendar.DAY_OF_MONTH)
        val hour = departureTime.get(Calendar.HOUR_OF_DAY)
        val minute = departureTime.get(Calendar.MINUTE)
        // Produces year-month-day with month and day padded to two digits, so day 5 becomes "05".
        val date = String.format("%d-%02d-%02d", year, month, day)
        putString("date", date)
        // Hour and minute are padded the same way: hour 9 and minute 7 give "09:07".
        val time = String.format("%02d:%02d", hour, minute)
        putString("time", time)
    }

    override val contentType: String
        get() = AppConstants.Companion.EndpointPaths.formType

    override fun getTaskTag(): String {
        return OPERATION_CODE
    }

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        // A null call response throws here, since this method catches nothing.
        return parseResponse(
            callResponse!!, OPERATION_CODE, it.fenvivo.generic.rest.response.base.Response::class.java
        )
    }
}
