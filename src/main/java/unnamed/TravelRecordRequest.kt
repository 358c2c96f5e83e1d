package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Unlike the other requests here this passes 10 as the second ApiRequest argument, and it parses
 * into the generic Response since no specific body type is used.
 */
class TravelRecordRequest(ctx: Context, travelRecordId : String) : ApiRequest(ApiUrls2.endTravelRecordUrl(travelRecordId), 10, ctx) {
    companion object{
        const val requestCode : String = "07fYE"
    }

    override fun getTaskTag(): String
    {
        return requestCode;
    }

    override fun handleResponse(callResponse: okhttp3.Response?) : Response?
    {
        return parseResponse(callResponse!!, requestCode, Response::class.java)
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"
}
