/*
 * Builds the redeem request: the constructor passes the endpoint and method code to ApiRequest,
 * init adds the two form parameters, and handleResponse parses the reply into a base Response
 * under the same tag that getTaskTag returns.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/** Redeems a voucher code for a product: form-encoded POST to purchases/redeem/ with the product id and the code. */
class VoucherRequest(
    ctx: Context,
    productId: Int,
    voucherCode: String
) : ApiRequest(
    url = ApiEndpoints2.redeemUrl,
    method = 10,
    ctx = ctx
) {

    init {
        putNumber("id", productId)
        putString("voucher_code", voucherCode)
    }

    override fun handleResponse(response: okhttp3.Response?): Response? {
        return parseResponse(response!!, "i73sT2", Response::class.java)
    }

    override fun getTaskTag(): String {
        return "i73sT2"
    }

    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"
}
