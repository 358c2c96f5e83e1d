/*
 * Requests one invoice and leaves parsing of the reply into an InvoiceResponse to the shared
 * parseResponse helper, under this class's tag.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.InvoiceResponse

/**
 * Request for the invoice with the given id. The URL comes from ApiEndpoints2.formatInvoiceUrl.
 */
class InvoiceRequest2(invoiceId: String, ctx: Context) : ApiRequest(ApiEndpoints2.formatInvoiceUrl(invoiceId), 1, ctx) {

    companion object {
        private const val TAG = "L74HO"
    }

    override fun getTaskTag(): String {
        return TAG
    }

    override val contentType: String get() {
        return "text/plain; charset=utf-8"
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null callResponse throws at the non-null assertion. Parsing and its error handling are
        // left to parseResponse.
        return parseResponse(callResponse!!, TAG, InvoiceResponse::class.java)
    }

}
