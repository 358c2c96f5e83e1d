/*
 * Builds an API request for one invoice id. It carries the fiscal code and the user's first and
 * last names as string fields, and it parses the reply as a base Response under this task's tag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

class InvoiceRequest(
    invoiceId: String,
    firstName: String,
    lastName: String,
    fiscalCode: String,
    ctx: Context):
    ApiRequest(ApiEndpoints2.formatInvoiceUrl(invoiceId), 10, ctx) {

    companion object {}

    init {
        putString("fiscal_code", fiscalCode)
        putString("user_name", firstName)
        putString("user_surname", lastName)
    }

    /**
     * The task tag is also passed to parseResponse, so the two strings must stay equal.
     */
    override fun getTaskTag(): String = "N6Ky38U"
    override val contentType: String get() = "application/json; charset=utf-8"
    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // The !! throws if no call response is passed in.
        return parseResponse(callResponse!!, "N6Ky38U", Response::class.java)
    }
}
