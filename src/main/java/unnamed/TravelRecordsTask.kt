package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.TravelRecordListResponse

/**
 * Fetches one page of travel records. The page number is sent as the integer param "page".
 */
class TravelRecordsTask(ctx: Context, page: Int): ApiRequest2(FutEndpoints.travelRecordsUrl(), 1, ctx) {

    init {
        addIntParam("page", page)
    }

    companion object

    override fun requestKey(): String {
        return "9dw"
    }

    override fun contentType(): String {
        return "application/json; charset=utf-8"
    }

    /**
     * Parsed under the same key that requestKey returns, so the two must stay in step.
     */
    override fun parseResponse(response: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponseAs(response, requestKey(), TravelRecordListResponse::class.java)
    }


}
