/*
 * Turns two coordinates, an optional date and time and a stop-times flag into request parameters
 * in init, and parses the reply into a PathResponse in handleResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.utils.GsonWrapper
import org.xms.g.maps.model.LatLng
import java.util.Calendar

/**
 * Path search between two points, optionally at a given date and time; the endpoint and tag are
 * passed up to ApiRequest.
 */
class PathRequest(ctx: Context, from: LatLng, to: LatLng,
                  dateTime: Calendar? = null,
                  showStoptimes: Boolean = false)
    : ApiRequest(ApiEndpoints3.path, 1, ctx) {

    companion object {}

    init {
        // Coordinates are sent as "lat,lng" using Double's default text form, for example
        // "45.4,9.2".
        putString("fromPlace", "${from.getLatitude()},${from.getLongitude()}")
        putString("toPlace", "${to.getLatitude()},${to.getLongitude()}")
        if(dateTime!=null) {
            val year = dateTime.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, so January (0) becomes 1 and is padded to "01"; hour 9
            // and minute 7 give "09:07".
            val month = dateTime.get(Calendar.MONTH)+1
            val day = dateTime.get(Calendar.DAY_OF_MONTH)
            val hour = dateTime.get(Calendar.HOUR_OF_DAY)
            val min = dateTime.get(Calendar.MINUTE)
            putString("date", String.format("%d-%02d-%02d", year, month, day))
            putString("time", String.format("%02d:%02d", hour, min))
        }
        // showStopTimes is sent on every request and is false unless the caller asks otherwise.
        putBoolean("showStopTimes", showStoptimes)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        // Any exception, including a null callResponse hitting !! or a JSON parse failure, is
        // logged and turned into Response(false).
        return try {
            val bodyP = readBody(callResponse!!, "yPp")
            val statusCode = bodyP.first
            val body = bodyP.second
            val response = GsonWrapper.getOrCreateGson().fromJson(body, PathResponse::class.java)
            (response as PathResponse).setStatusCode(statusCode)
            response
        } catch (err: Exception) {
            Logger.logError(err)
            Response(false)
        }
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    override fun getTaskTag(): String {
        // Must match the tag passed to readBody in handleResponse.
        return "yPp"
    }
}
