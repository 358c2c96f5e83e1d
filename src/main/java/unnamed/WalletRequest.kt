package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.WalletResponse

class WalletRequest : ApiRequest2 {

    /**
     * The request has no parameters; only the endpoint and context are needed.
     */
    constructor(ctx: Context) :
        super(ApiUrls2.walletBase, 1, ctx) {

    }

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        return this.parseBody(callResponse, requestKey, WalletResponse::class.java)
    }

    override fun getRequestKey(): String {
        return "6mUf"
    }

    /**
     * Unlike the other requests here, this one declares a JSON body.
     */
    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }

    companion object
}
