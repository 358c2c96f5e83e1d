/*
 * Sends an email address as a form-encoded field to the email-confirmation endpoint and parses the
 * reply as a DataMessageResponse.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

class EmailRequest(email: String, ctx: Context) : ApiRequest(ApiEndpoints.emailConfirmRequestUrl, 10, ctx) {

    init {
        putString("email", email)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // callResponse!! throws when there is no call response. REQUEST_CODE is both the parse
        // code and the task tag that listeners match on.
        return parseResponse(callResponse!!, REQUEST_CODE, DataMessageResponse::class.java)
    }

    override fun getTaskTag(): String {
        return REQUEST_CODE
    }

    override val contentType: String get() {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }

    companion object {
        private const val REQUEST_CODE = "3389"
    }
}
