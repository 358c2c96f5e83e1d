package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.appmanager.AlertsResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Fetches alerts from the device path; the body is parsed as AlertsResponse.
 */
class AlertsRequest(ctx: Context) : BaseApiRequest(ApiUrls.devicePath, 1, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        return parseBody(callResponse, TASK_TAG, AlertsResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK_TAG
    }

    override fun getContentType(): String {
        // Unlike RoutesRequest, this request declares plain text.
        return "text/plain; charset=utf-8"
    }

    companion object {

        const val TASK_TAG = "q9WwB2W1"

    }
}
