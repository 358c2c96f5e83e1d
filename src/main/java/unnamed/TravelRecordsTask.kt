package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.TravelRecordListResponse

/**
 * Fetches one page of travel records. The page number is sent as the integer param "page".
 */
class TravelRecordsTask(ctx: Context, page: Int): ApiRequest(ApiUrls2.travelRecordBase, 1, ctx) {

    init {
        putNumber("page", page)
    }

    companion object {}

    override fun getTaskTag(): String {
        return "9dw"
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    /**
     * Parsed under the same key that getTaskTag returns, so the two must stay in step.
     */
    override fun handleResponse(response: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(response!!, getTaskTag(), TravelRecordListResponse::class.java)
    }


}
