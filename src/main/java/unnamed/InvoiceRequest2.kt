package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.InvoiceResponse

/**
 * Request for the invoice with the given id. The URL comes from ApiEndpoints2.invoiceUrl.
 */
class InvoiceRequest2(invoiceId: String, ctx: Context) : ApiRequest2(ApiEndpoints2.invoiceUrl(invoiceId), 1, ctx) {

    companion object {
        private const val TAG = "L74HO"
    }

    override fun getTag(): String {
        return TAG
    }

    override fun getContentType(): String {
        return "text/plain; charset=utf-8"
    }

    /**
     * The base class parses the body into InvoiceResponse, keyed by this request's tag.
     */
    override fun buildResponse(callResponse: okhttp3.Response): Response? {
        return buildResponse(callResponse, TAG, InvoiceResponse::class.java)
    }

}
