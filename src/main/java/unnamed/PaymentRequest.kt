/*
 * Turns a CreatePurchaseResponse into a form-encoded init-payment request: the constructor picks
 * the endpoint and copies each purchase field into a named parameter, and handleResponse parses
 * the reply into an InitPaymentResponse. Parameter keys live in the companion object, and the task
 * tag and the parser share one operation id.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse

/**
 * The gateway endpoint comes from the purchase response and falls back to the fixed init_payment
 * URL when that is null; either way it passes through ServerHosts.url.
 */
class PaymentRequest(
    createPurchaseResponse: CreatePurchaseResponse,
    ctx: Context
) : ApiRequest(
    ServerHosts.url(createPurchaseResponse.getPaygwEndpoint() ?: "https://paygw.payments.example/api/v1/core/init_payment/"),
    10,
    ctx
) {



    /**
     * Merchant id, transaction id, amount, id, product name, item count, change-instrument flag
     * and payment methods are required: a null in any of them throws NullPointerException here,
     * before the request can be sent.
     */
    init {
        val merchantId: String? = createPurchaseResponse.getMerchantId()
        putString(PARAM_MERCHANT_ID, merchantId!!)
        val transactionId: String = createPurchaseResponse.getTransactionId()!!
        putString(PARAM_TRANSACTION_ID, transactionId)
        val totalAmount: Double = createPurchaseResponse.getTotalAmount()!!
        putNumber(PARAM_AMOUNT, totalAmount)
        val id: String? = createPurchaseResponse.getId()
        putString(PARAM_PRODUCT_CODE, id!!)
        val productName: String? = createPurchaseResponse.getProductName()
        putString(PARAM_PRODUCT_NAME, productName!!)
        val productItems: Int = createPurchaseResponse.getProductItems()!!
        putNumber(PARAM_PRODUCT_ITEMS, productItems)
        val changePayInstrument: Boolean = createPurchaseResponse.getChangePayInstrument()!!
        putBoolean(PARAM_CHANGE_PAY_INSTRUMENT, changePayInstrument)
        // Currency code and language id are always sent as empty strings, whatever the purchase
        // holds.
        putString(PARAM_CURRENCY_CODE, "")
        putString(PARAM_LANG_ID, "")
        val freeText: String? = createPurchaseResponse.getFreeText()
        // Free text and the five add_info fields are optional and become empty strings when null,
        // so every parameter key is always present.
        putString(PARAM_FREE_TEXT, freeText ?: "")
        val addInfo1: String? = createPurchaseResponse.getAddInfo1()
        putString(PARAM_ADD_INFO_1, addInfo1 ?: "")
        val addInfo2: String? = createPurchaseResponse.getAddInfo2()
        putString(PARAM_ADD_INFO_2, addInfo2 ?: "")
        val addInfo3: String? = createPurchaseResponse.getAddInfo3()
        putString(PARAM_ADD_INFO_3, addInfo3 ?: "")
        val addInfo4: String? = createPurchaseResponse.getAddInfo4()
        putString(PARAM_ADD_INFO_4, addInfo4 ?: "")
        val addInfo5: String? = createPurchaseResponse.getAddInfo5()
        putString(PARAM_ADD_INFO_5, addInfo5 ?: "")
        val paymentMethods = createPurchaseResponse.getPaymentMethods()!!
        putString(PARAM_PAYMENT_METHODS, paymentMethods)
    }

    /**
     * Request parameter keys; each one is used exactly once in init.
     */
    companion object {

        /**
         * Used by both getTaskTag and handleResponse, so the two always carry the same id.
         */
        private val OPERATION_ID = "GMi"
        private val PARAM_MERCHANT_ID =
            "merchant_id"
        private val PARAM_TRANSACTION_ID =
            "transaction_id"
        private val PARAM_AMOUNT = "amount"
        private val PARAM_PRODUCT_CODE =
            "product_code"
        private val PARAM_PRODUCT_NAME =
            "product_name"
        private val PARAM_PRODUCT_ITEMS =
            "product_items"
        private val PARAM_CHANGE_PAY_INSTRUMENT =
            "change_pay_instrument"
        private val PARAM_FREE_TEXT = "free_text"
        private val PARAM_CURRENCY_CODE =
            "currency_code"
        private val PARAM_LANG_ID = "lang_id"
        private val PARAM_ADD_INFO_1 =
            "add_info_1"
        private val PARAM_ADD_INFO_2 =
            "add_info_2"
        private val PARAM_ADD_INFO_3 =
            "add_info_3"
        private val PARAM_ADD_INFO_4 =
            "add_info_4"
        private val PARAM_ADD_INFO_5 =
            "add_info_5"
        private val PARAM_PAYMENT_METHODS = "payment_methods"
    }

    override fun getTaskTag(): String {
        return OPERATION_ID
    }

    /**
     * Form-encoded content type, matching the parameters set in init.
     */
    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null callResponse throws; otherwise the body is parsed under OPERATION_ID.
        return parseResponse(callResponse!!, OPERATION_ID, InitPaymentResponse::class.java)
    }
}
