/*
 * Defines an ApiRequest for the alerts path that hands the response body to parseResponse as
 * AlertsResponse, tagged with TASK_TAG.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.appmanager.AlertsResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Fetches alerts from the alerts path; the body is parsed as AlertsResponse.
 */
class AlertsRequest(ctx: Context) : ApiRequest(ApiUrls.alertsPath, 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null callResponse throws NullPointerException here instead of returning null.
        return parseResponse(callResponse!!, TASK_TAG, AlertsResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK_TAG
    }

    override val contentType: String get() {
        return "text/plain; charset=utf-8"
    }

    companion object {

        const val TASK_TAG = "q9WwB2W1"

    }
}
