/*
 * Sends a request to the account-deletion endpoint and parses the JSON reply into a
 * DataMessageResponse that also carries the HTTP status code. Any failure while reading or parsing
 * gives back an unsuccessful Response instead.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper

class DeleteAccountRequest constructor(ctx: Context ) : ApiRequest(ApiEndpoints.deleteAccountRequestUrl, 10, ctx) {
    companion object {
        private const val TAG = "hkHt1Wj"
    }

    override fun getTaskTag(): String {
        return TAG

    }

    override val contentType: String get() {
        return "application/json; charset=utf-8"
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        return try {
            // readBody returns a pair of status code and body text. A null callResponse throws
            // here and ends up in the catch below.
            val data = readBody(callResponse!!, TAG)
            val statusCode = data.first
            val responseBody = data.second

            val drr = GsonWrapper.getOrCreateGson().fromJson(responseBody, DataMessageResponse::class.java)

            // The status code from readBody is copied onto the parsed body, so callers can
            // read it together with the message.
            drr.setStatusCode(statusCode)

            drr
        } catch (e: Exception) {
            Logger.logException(e)
            // Every exception is logged and turned into Response(false), so no exception ever
            // leaves this method.
            Response(false)
        }
    }

}
