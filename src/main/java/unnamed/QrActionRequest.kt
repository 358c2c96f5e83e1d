/*
 * Builds a request against the purchase URL for one purchase code, carrying an action name, a QR
 * code string and a force flag. The constructor is private, so callers choose the action through
 * the three companion factories, which differ only in the fixed action string they pass. The reply
 * is parsed into the base Response type under the same tag that getTaskTag reports.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

class QrActionRequest private constructor(
    context: Context,

    purchaseCode: String,
    action: String,
    qrCode: String,
    force: Boolean
) : ApiRequest(
    url = ApiEndpoints2.formatPurchaseUrl(purchaseCode),
    method = 20,
    ctx = context
) {

    companion object {

        fun createCheckout(ctx: Context, purchaseCode: String, qrCode: String, force: Boolean): QrActionRequest {
            return QrActionRequest(ctx, purchaseCode, "checkout", qrCode, force)
        }

        fun createTransfer(ctx: Context, purchaseCode: String, qrCode: String, force: Boolean): QrActionRequest {
            return QrActionRequest(ctx, purchaseCode, "transfer", qrCode, force)
        }

        fun createValidate(ctx: Context, purchaseCode: String, qrCode: String, force: Boolean): QrActionRequest {
            return QrActionRequest(ctx, purchaseCode, "validate", qrCode, force)
        }

    }

    init {
        putString("action", action)
        putString("qrcode_string", qrCode)
        putBoolean("force", force)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, "R20Uo", Response::class.java)
    }

    override fun getTaskTag(): String {
        return "R20Uo"
    }

    /**
     * Declares a JSON body, unlike the form-encoded purchase request.
     */
    override val contentType: String
        get() = "application/json; charset=utf-8"
}
