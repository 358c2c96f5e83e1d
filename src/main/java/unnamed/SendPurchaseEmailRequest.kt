/*
 * Asks the API to email a purchase to an address. The URL is built from the purchase id, the
 * address goes in the email_to field sent as JSON, and the reply is parsed into a
 * DataMessageResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

class SendPurchaseEmailRequest(context: Context, purchaseId: String, sendTo: String): ApiRequest(ApiEndpoints2.formatPurchaseTransferUrl(purchaseId), 10, context) {

    init {
        putString("email_to", sendTo)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(callResponse!!, CUSTOM_LABEL, DataMessageResponse::class.java)
    }

    override fun getTaskTag(): String {
        return CUSTOM_LABEL
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {
        private const val CUSTOM_LABEL = "0zlKMtw4"
    }

}
