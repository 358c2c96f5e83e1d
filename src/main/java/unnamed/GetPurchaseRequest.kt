/*
 * Fetches a purchase by code. The URL is built from the code, and ApiRequest's shared parsing
 * turns the reply body into GetPurchaseResponse, tagged with requestCode.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.GetPurchaseResponse

class GetPurchaseRequest(code : String,
                         ctx: Context) : ApiRequest(ApiEndpoints2.formatPurchaseUrl(code), 1, ctx)
{
    companion object {
        private const val requestCode : String = "6THSkaV"
    }

    override fun handleResponse(callResponse: okhttp3.Response?) : Response?
    {
        return parseResponse(callResponse!!, requestCode, GetPurchaseResponse::class.java)
    }

    /**
     * Returns the same constant passed to parseResponse.
     */
    override fun getTaskTag() : String
    {
        return requestCode;
    }

    override val contentType : String get()
    {
        return "text/plain; charset=utf-8"
    }
}
