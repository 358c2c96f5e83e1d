/*
 * Response whose data field is parsed into a list of payment tokens that callers can read but not
 * replace.
 */
package it.fenvivo.generic.rest.response.paygtw

import it.fenvivo.generic.rest.response.base.Response

import unnamed.JsonField
import unnamed.PaymentToken

class PaymentTokensResponse : Response() {

    @JsonField("data")
    var tokens: ArrayList<PaymentToken>? = null
        private set

}
