package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * The three user fields are sent as request params under the keys given below; the invoice id only
 * forms the URL.
 */
class InvoiceRequest(
    invoiceId: String,
    firstName: String,
    lastName: String,
    fiscalCode: String,
    ctx: Context):
    ApiRequest2<Response>(ApiEndpoints2.invoiceUrl(invoiceId), 10, ctx) {

    companion object {}

    init {
        addParam("fiscal_code", fiscalCode)
        addParam("user_name", firstName)
        addParam("user_surname", lastName)
    }

    /**
     * The request key is also passed to parseBody, so the two strings must stay equal.
     */
    override fun getRequestKey(): String = "N6Ky38U"
    override fun getContentType() = "application/json; charset=utf-8"
    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return parseBody(callResponse, "N6Ky38U", Response::class.java)
    }
}
