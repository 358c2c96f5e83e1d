/*
 * Sends a card's number and expiry as form fields to the payment gateway's token endpoint, whose
 * URL goes through ServerHosts. The reply is parsed as a base Response.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/** Stores a payment card (its token: masked number and expiry) as a saved card on the payment gateway: POST payment_tokens_v2/. */
class SaveCardTask(token: PaymentToken, context: Context) :
    ApiRequest(ServerHosts.url("https://paygw.example/api/v1/core/payment_tokens_v2/"), 10, context) {

    init {
        // Missing values are sent as empty strings rather than left out of the form.
        putString("card_number", token.cardNumber ?: "")
        putString("expiry_date", token.expiryDate ?: "")
    }

    override fun handleResponse(response: okhttp3.Response?): Response? {
        return parseResponse(response!!, "F9l", Response::class.java)
    }

    override fun getTaskTag(): String {
        return "F9l"
    }

    /**
     * Form encoding, for the key-value fields put in init.
     */
    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"
}
