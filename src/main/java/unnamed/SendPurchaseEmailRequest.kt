package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Sends the purchase email for purchaseId to the address in sendTo.
 */
class SendPurchaseEmailRequest(context: Context, purchaseId: String, sendTo: String): ApiRequest2(ApiEndpoints2.purchaseEmailUrl(purchaseId), 10, context) {

    init {
        putString("email_to", sendTo)
    }

    /**
     * The reply is parsed as a DataMessageResponse under this request's key.
     */
    override fun handleResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(callResponse, CUSTOM_LABEL, DataMessageResponse::class.java)
    }

    override fun getRequestKey(): String {
        return CUSTOM_LABEL
    }

    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }

    companion object {
        private const val CUSTOM_LABEL = "0zlKMtw4"
    }

}
