/*
 * Builds a payment-tokens API request, optionally for one merchant, and parses the reply into a
 * PaymentTokensResponse. The same label constant is both the task tag and the label passed to
 * parseResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.PaymentTokensResponse

class PaymentTokensRequest(context: Context, merchantId: String?) : ApiRequest(ServerHosts.url("https://paygw.example/api/v1/core/payment_tokens_v2/"), 1, context) {

    init {
        // A null or blank merchant id is left out of the request.
        if (!merchantId.isNullOrEmpty()) {
            putString("merchant_id", merchantId)
        }
    }

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(callResponse!!, CUSTOM_LABEL, PaymentTokensResponse::class.java)
    }

    override fun getTaskTag(): String {
        return CUSTOM_LABEL
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    companion object {
        private const val CUSTOM_LABEL = "S2xK9kp7"
    }

}
