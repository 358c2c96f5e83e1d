package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.GetPurchaseResponse

/**
 * Fetches one purchase by its code; the code is placed in the URL path, not sent as a parameter.
 */
class GetPurchaseRequest(code : String,
                         ctx: Context) : ApiRequest2(ApiEndpoints2.purchaseUrl(code), 1, ctx)
{
    companion object {
        private const val requestCode : String = "6THSkaV"
    }

    override fun parseResponse(callResponse: okhttp3.Response) : Response
    {
        return parseJsonResponse(callResponse, requestCode, GetPurchaseResponse::class.java)
    }

    override fun getOperationCode() : String
    {
        return requestCode;
    }

    override fun getContentType() : String
    {
        return "text/plain; charset=utf-8"
    }
}
