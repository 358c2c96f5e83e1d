/*
 * Builds a form-encoded request for one stop's times, with the URL from ApiEndpoints3 and the
 * filters added as parameters in init. After the request finishes, the page number is copied into
 * the result intent. handleResponse turns the body into a StopTimesResponse carrying the HTTP
 * status code, and any failure while reading or parsing yields Response(false) instead.
 */
package unnamed

import android.content.Context
import android.content.Intent

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopTimesResponse
import it.fenvivo.generic.utils.GsonWrapper

class StopTimesRequest(
    ctx: Context,
    stopId: String,
    routeId: String = "",
    headsign: String = "",
    dateTriple: Triple<Int, Int, Int>? = null,
    minTime: Int? = null,
    val page: Int = 1,
): ApiRequest(
    ApiEndpoints3.getStopTimesUrl(stopId),
    1,
    ctx
){

    init {
        putString("stop_id", stopId)
        // route_id and headsign are always sent, as empty strings when not given.
        putString("route_id", routeId)
        putString("headsign", headsign)
        putNumber(KEY_PAGE, page)


        if(dateTriple != null){
            // The year is zero-padded to four digits and the month and day to two each, in
            // year-month-day order.
            val dateString = String.format("%04d-%02d-%02d",
                dateTriple.first,
                dateTriple.second,
                dateTriple.third)

            putString("service_date", dateString)
        }
        // The minimum time filter is sent only when one is given.
        if(minTime != null){
            putNumber("departure_time__gte" , minTime)
        }
    }
    companion object {
        const val KEY_PAGE = "page"
        const val KEY_PAGE_RESPONSE = "extra_page"
    }

    override fun addFinishExtras(intent: Intent) {
        super.addFinishExtras(intent)
        // Echoes the requested page so the receiver can match the result to its page.
        intent.putExtra(KEY_PAGE_RESPONSE, page)
    }

    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"

    override fun getTaskTag(): String {
        return "2R385t"
    }

    //generate response object
    override fun handleResponse(resp: okhttp3.Response?): Response {
        val baseResponse: StopTimesResponse

        // A null resp throws inside the try, so it also ends in Response(false).
        try{
            // Must stay equal to getTaskTag.
            val (httpCode, postData) = readBody(resp!!, "2R385t")

            baseResponse = GsonWrapper.getOrCreateGson().fromJson(
                postData,
                StopTimesResponse::class.java
            )

            baseResponse.setStatusCode(httpCode)
        }catch (e: Exception){
            Logger.logException(e)
            return Response(false)
        }
        return baseResponse
    }
}
