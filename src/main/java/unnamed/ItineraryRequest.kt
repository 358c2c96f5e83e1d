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
) : ApiRequest2(
    ApiEndpoints3.updateItineraryUrl(itineraryIdToUpdate),
    20,
    ctx
) {
    init {
        parameters("itinerary_id", itineraryId)
        // Coordinates are sent as "first,second" using LatLng's d() and e() accessors.
        parameters("fromPlace", departure.d().toString() + "," + departure.e())
        parameters("toPlace", destination.d().toString() + "," + destination.e())
        val year = departureTime[Calendar.YEAR]
        // Calendar months start at 0, so 1 is added: MONTH 0 is sent as "01".
        val month = departureTime[Calendar.MONTH] + 1
        val day = departureTime[Calendar.DAY_OF_MONTH]
        val hour = departureTime[Calendar.HOUR_OF_DAY]
        val minute = departureTime[Calendar.MINUTE]

        // Locale.ROOT keeps Western digits whatever the device locale, e.g. "2024-03-07" and
        // "09:05".
        val date = String.format(Locale.ROOT, "%d-%02d-%02d", year, month, day)
        parameters("date", date)
        val time = String.format(Locale.ROOT, "%02d:%02d", hour, minute)
        parameters("time", time)
    }

    /**
     * Returns the short path used when parsing, not the update URL given to the constructor.
     */
    override fun getEndpoint(): String {
        return endpoint
    }

    override fun getContentType(): String? {
        return AppConstants.ApiRoutes.Otp.contentType()
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        // Parsed only into the base Response type.
        return super.parseTypedResponse(callResponse, endpoint, Response::class.java)
    }

    companion object {
        private val endpoint
            get() = "PMvL"
    }
}
