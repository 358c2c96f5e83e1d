/*
 * Sends a new email address to the change-email endpoint as a form-encoded field and parses the
 * reply into a DataMessageResponse. The address is added to the request once, in init, so each
 * instance carries exactly one address.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

class EmailUpdateRequest(email: String, ctx: Context) :
        ApiRequest(ApiEndpoints.changeEmailRequestUrl, 10, ctx) {

    companion object {

        private const val NAME = "zEGO9t"
    }

    init {
        putString("new_email", email)
    }

    /**
     * NAME is used both as the task tag and when parsing the body into DataMessageResponse.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): Response? =
            parseResponse(callResponse!!, NAME, DataMessageResponse::class.java as Class<DataMessageResponse>)

    override fun getTaskTag() = NAME
    override val contentType: String get() = "application/x-www-form-urlencoded; charset=utf-8"
}
