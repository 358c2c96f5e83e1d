/*
 * Asks for the stop times of one trip, with the trip id in the URL, and can also send a position
 * as numeric lat and lon. Unlike the requests built on parseResponse, it reads the body itself and
 * deserializes it with the shared Gson.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopTimesOfTripResponse
import it.fenvivo.generic.utils.GsonWrapper
import org.xms.g.maps.model.LatLng

class StopTimesOfTripRequest(
                             ctx: Context,
                             trip: String,
                             location: LatLng?) : ApiRequest(ApiEndpoints3.getTripStoptimesUrl(trip), 1, ctx)
{
    companion object {
        private const val requestCode : String = "AgM"
    }

    init {
        if (location != null)
        {
            val lat: Double = location.latitude;
            val lon: Double = location.longitude;
            super.putNumber("lat", lat)
            super.putNumber("lon", lon)
        }
    }

    override fun getTaskTag(): String
    {
        return requestCode;
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        try {
            // readBody yields the status code and the body text; the status code is then copied
            // onto the parsed response.
            val couple: Pair<Int, String?> = readBody(callResponse!!, requestCode)
            val statusCode:Int = couple.first
            val jsonString: String? = couple.second

            val mdr: StopTimesOfTripResponse =
                    GsonWrapper.getOrCreateGson().fromJson(jsonString, StopTimesOfTripResponse::class.java)

            mdr.setStatusCode(statusCode)

            return mdr
        } catch (e: Exception){
            Logger.logException(e)
        }

        // Any failure, including a body that does not parse, is logged and replaced by
        // Response(false).
        return Response(false)
    }
}
