/*
 * Response to starting a payment, whose nested data object holds the redirect, success and error
 * URLs. The outer getters unwrap that object and return null whenever data was not parsed.
 */
package it.fenvivo.generic.rest.response.paygtw

import it.fenvivo.generic.rest.response.base.Response

import unnamed.JsonField

class InitPaymentResponse : Response() {

    @JsonField("data")
    private var data: InitPaymentData? = null

    fun getErrorUrl(): String? = data?.errorUrl

    fun getRedirectUrl(): String? = data?.redirectUrl

    fun getSuccessUrl(): String? = data?.successUrl

    /**
     * Maps the nested data block; the setters are private, so code outside cannot change the URLs
     * after parsing.
     */
    class InitPaymentData {

        @JsonField("payment_id")
        private var paymentId: String? = null
        @JsonField("transaction_id")
        private var transactionId: String? = null
        @JsonField("redirect_URL")
        var redirectUrl: String? = null
            private set
        @JsonField("success_url")
        var successUrl: String? = null
            private set
        @JsonField("error_url")
        var errorUrl: String? = null
            private set

    }

}
