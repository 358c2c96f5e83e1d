/*
 * Requests the wallets from ApiUrls2.walletsBase with no extra parameters and parses the reply
 * into a WalletResponse, reading the body with the key from getTaskTag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.WalletResponse

class WalletRequest : ApiRequest {

    constructor(ctx: Context) :
        super(ApiUrls2.walletsBase, 1, ctx) {

    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, getTaskTag(), WalletResponse::class.java)
    }

    override fun getTaskTag(): String {
        return "6mUf"
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object
}
