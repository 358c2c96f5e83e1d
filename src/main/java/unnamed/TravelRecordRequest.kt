package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * Unlike the other requests here this passes 10 as the second ApiRequest2 argument, and it parses
 * into the generic Response since no specific body type is used.
 */
class TravelRecordRequest(ctx: Context, travelRecordId : String) : ApiRequest2(ApiUrls2.travelRecordUrl(travelRecordId), 10, ctx) {
    companion object{
        const val requestCode : String = "07fYE"
    }

    override fun getOperationCode() : String
    {
        return requestCode;
    }

    override fun parseResponse(callResponse: okhttp3.Response) : Response
    {
        return parseJsonResponse(callResponse, requestCode, Response::class.java)
    }

    override fun getContentType() : String
    {
        return "application/json; charset=utf-8"
    }
}
