package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/**
 * The constructor is private, so the action string can only be "checkout", "transfer" or
 * "validate" through the factories below.
 */
class QrActionRequest private constructor(
    context: Context,

    purchaseCode: String,
    action: String,
    qrCode: String,
    force: Boolean
) : ApiRequest2(
    apiMethod = ApiEndpoints2.purchaseUrl(purchaseCode),
    serviceSource = 20,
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

    /**
     * The force flag is always sent, true or false, along with the action and QR string.
     */
    init {
        putString("action", action)
        putString("qrcode_string", qrCode)
        putBoolean("force", force)
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return parseBody(callResponse, "R20Uo", Response::class.java)
    }

    override fun getEndpoint(): String {
        return "R20Uo"
    }

    /**
     * Sent as JSON, unlike the form-encoded purchase request.
     */
    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }
}
