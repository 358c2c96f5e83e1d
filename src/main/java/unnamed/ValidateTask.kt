/*
 * Runs one QR or purchase-code action. The factory used fixes validationType, and performRequest
 * maps it to a QrActionRequest, runs it and returns its response. createQrValidation (101) leads
 * to a transfer and createCodeValidation (10) to a validate. createPurchaseValidation (510), like
 * any other value, leads to a checkout.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

class ValidateTask : LocalBroadcastTask {
    val purchaseCode: String;
    val validationType: Int;
    val qrCode: String;
    val force: Boolean;

    override fun getTaskTag(): String {
        return TAG
    }

    companion object {
        /**
         * getTaskTag and getTag both return this tag, so it can be read without an instance.
         */
        private val TAG = "ValidateRunnable"

        fun getTag(): String {
            return TAG
        }

        fun createPurchaseValidation(
            ctx: Context,
            purchaseCode: String,
            qrCode: String,
            force: Boolean = false
        ): ValidateTask {
            return ValidateTask(ctx, purchaseCode, 510, qrCode, force)
        }

        fun createQrValidation(
            ctx: Context,
            purchaseCode: String,
            qrCode: String,
            force: Boolean = false
        ): ValidateTask {
            return ValidateTask(ctx, purchaseCode, 101, qrCode, force)
        }

        fun createCodeValidation(
            ctx: Context,
            purchaseCode: String,
            qrCode: String,
            force: Boolean = false
        ): ValidateTask {
            return ValidateTask(ctx, purchaseCode, 10, qrCode, force)
        }
    }

    /**
     * Private, so the companion factories are the only way to set validationType.
     */
    private constructor(
        context: Context,
        purchaseCode: String,
        validationType: Int,
        qrCode: String,
        force: Boolean
    ) : super(context) {
        this.purchaseCode = purchaseCode
        this.validationType = validationType
        this.qrCode = qrCode
        this.force = force
    }

    override fun performRequest(): Response? {
        // Each branch needs a non-null context, asserted with !!. Case 10 does nothing inside the
        // when and falls through to the validate call after it.
        when (validationType) {
            101 -> return QrActionRequest.createTransfer(
                context!!,
                purchaseCode,
                qrCode,
                force
            ).performRequest()
            10 -> {
            }
            else -> return QrActionRequest.createCheckout(
                context!!,
                purchaseCode,
                qrCode,
                force
            ).performRequest()
        }
        return QrActionRequest.createValidate(context!!, purchaseCode, qrCode, force).performRequest();
    }
}
