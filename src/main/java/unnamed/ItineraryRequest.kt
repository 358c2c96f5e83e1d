/*
 * Builds a request that updates the itinerary whose id is in the URL. It sends the new itinerary
 * id, both endpoints as coordinate pairs, and the departure date and time as separate form fields.
 * All parameters are fixed at construction, and the reply is parsed as a plain Response.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import java.util.Calendar
import java.util.Locale
import org.xms.g.maps.model.LatLng

class ItineraryRequest(
    itineraryIdToUpdate: String,
    itineraryId: String,
    departure: LatLng,
    destination: LatLng,
    departureTime: Calendar,
    ctx: Context
) : ApiRequest(
    ApiEndpoints3.getItineraryDetailUrl(itineraryIdToUpdate),
    20,
    ctx
) {
    init {
        putString("itinerary_id", itineraryId)
        // Coordinates are sent as "latitude,longitude".
        putString("fromPlace", departure.latitude.toString() + "," + departure.longitude)
        putString("toPlace", destination.latitude.toString() + "," + destination.longitude)
        val year = departureTime[Calendar.YEAR]
        // Calendar months count from 0, so January (0) is sent as month 1.
        val month = departureTime[Calendar.MONTH] + 1
        val day = departureTime[Calendar.DAY_OF_MONTH]
        val hour = departureTime[Calendar.HOUR_OF_DAY]
        val minute = departureTime[Calendar.MINUTE]

        // Locale.ROOT keeps the digits ASCII whatever the device locale. Month 1 and day 5 are
        // padded to "01" and "05".
        val date = String.format(Locale.ROOT, "%d-%02d-%02d", year, month, day)
        putString("date", date)
        // Uses the 24-hour HOUR_OF_DAY, so hour 7 and minute 5 become "07:05".
        val time = String.format(Locale.ROOT, "%02d:%02d", hour, minute)
        putString("time", time)
    }

    override fun getTaskTag(): String {
        return endpoint
    }

    override val contentType: String get() {
        return AppConstants.Companion.EndpointPaths.formType
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return super.parseResponse(callResponse!!, endpoint, Response::class.java)
    }

    companion object {
        private val endpoint
            get() = "PMvL"
    }
}
